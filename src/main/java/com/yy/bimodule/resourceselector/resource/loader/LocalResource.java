package com.yy.bimodule.resourceselector.resource.loader;

import java.io.Serializable;

/** A picked media file on this device. */
public class LocalResource implements Serializable {
    public String path;

    public LocalResource(String path) {
        this.path = path;
    }
}
