package com.ai.fly.material.home.bean;

import java.io.Serializable;

/** A material category of the home tab. */
public class MaterialCategory implements Serializable {
    public int id;
    public String name;
    public String icon;
}
