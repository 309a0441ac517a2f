// Stand-in for the SkyMedia video engine (com.yy.skymedia): the named object every timeline part
// is; findObjectByName returns one and its objectType says which part it is.
package com.yy.skymedia;

public class SkyObject {
    static final int TYPE_TRACK = 1, TYPE_CLIP = 2, TYPE_EFFECT = 3, TYPE_TRANSITION = 4;

    private final int objectType;
    private String name;

    SkyObject(int objectType) { this.objectType = objectType; }

    public int getObjectType() { return objectType; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }
}
