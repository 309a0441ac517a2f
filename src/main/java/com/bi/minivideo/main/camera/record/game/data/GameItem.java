package com.bi.minivideo.main.camera.record.game.data;

/** A light game the camera can play during recording. */
public class GameItem {
    public int id;
    /** The game as the server describes it. */
    public GameBean info;

    public GameBean getGameBean() {
        return info;
    }

    public static class GameBean {
        public int id;
        public String name;
    }
}
