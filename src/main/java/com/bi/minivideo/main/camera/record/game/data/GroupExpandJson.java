package com.bi.minivideo.main.camera.record.game.data;

/** The extra settings of an expression group, as the server sends them. */
public class GroupExpandJson {
    /** The kinds of expression the camera can apply at once, one of each. */
    public enum ExpressionType {
        EFFECT,
        MUSIC_MAGIC
    }
}
