package com.bi.minivideo.main.camera.edit.model;

/** An effect (filter) offered by the server: its id, name and thumbnail URL. */
public class EffectItem {
    public int id;
    public String name;
    public String thumb;
}
