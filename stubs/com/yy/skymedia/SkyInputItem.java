// Stand-in for the SkyMedia video engine (com.yy.skymedia): one input of an effect - empty, the
// user's media, or a given resource with its trim, crop and output size.
package com.yy.skymedia;

public class SkyInputItem {
    static final int EMPTY = 0, USER = 1, RESOURCE = 2;

    int kind = EMPTY;
    private String name;
    private SkyResource resource;
    private SkyTimeRange trimRange;
    private SkyRect cropRect = new SkyRect();
    int width, height, resizeMode;

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public SkyResource getResource() { return resource; }

    public SkyTimeRange getTrimRange() { return trimRange; }

    public SkyRect getCropRect() { return cropRect; }

    public void setCropRect(SkyRect cropRect) { this.cropRect = cropRect; }

    public void setAsResource(SkyResource resource, SkyTimeRange trimRange) {
        kind = RESOURCE;
        this.resource = resource;
        this.trimRange = trimRange;
    }

    public void setAsUser() {
        kind = USER;
        resource = null;
        trimRange = null;
    }

    public void resize(int width, int height, int mode) {
        this.width = width;
        this.height = height;
        this.resizeMode = mode;
    }
}
