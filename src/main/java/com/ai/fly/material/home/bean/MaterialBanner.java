package com.ai.fly.material.home.bean;

import java.io.Serializable;

/** A banner of the home tab: its picture and the material it leads to. */
public class MaterialBanner implements Serializable {
    public int id;
    public String title;
    public String imgUrl;
    public String biId;
}
