// Stand-in for the SkyMedia video engine (com.yy.skymedia, a native SDK no registry serves):
// the engine's effect class names and the Venus model paths the app hands it.
package com.yy.skymedia;

public class SkyApi {
    public static final String OrangeEffectClassName = "OrangeEffect";
    public static final String OrangeTransitionClassName = "OrangeTransition";

    static String[] venusFaceModelPaths, venusSkyModelPaths, venusHairModelPaths,
            venusSegmentModelPaths, venusClothesModelPaths;

    public static void setVenusFaceModelPaths(String[] paths) { venusFaceModelPaths = paths; }

    public static void setVenusSkyModelPaths(String[] paths) { venusSkyModelPaths = paths; }

    public static void setVenusHairModelPaths(String[] paths) { venusHairModelPaths = paths; }

    public static void setVenusSegmentModelPaths(String[] paths) { venusSegmentModelPaths = paths; }

    public static void setVenusClothesModelPaths(String[] paths) { venusClothesModelPaths = paths; }
}
