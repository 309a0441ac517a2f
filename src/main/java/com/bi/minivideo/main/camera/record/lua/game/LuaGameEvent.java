package com.bi.minivideo.main.camera.record.lua.game;

/** Events of the camera's scripted (Lua) games. */
public class LuaGameEvent {
    /** The statistics a game reports when it ends. */
    public static class GameStatistic {
    }
}
