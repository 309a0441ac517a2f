package com.bi.minivideo.main.camera.record.game;

import com.bi.minivideo.main.camera.record.game.data.GameItem;

/** The recording screen's game panel: the game the user picked. */
public class GameComponent {
    private GameItem selectedGame;

    public GameItem getSelectedGame() {
        return selectedGame;
    }
}
