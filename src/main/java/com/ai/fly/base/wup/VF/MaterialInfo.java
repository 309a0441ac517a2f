package com.ai.fly.base.wup.VF;

/** The material a posted video was made from. */
public class MaterialInfo {
    public String sMaterialIconUrl;
    public String sMaterialName;
}
