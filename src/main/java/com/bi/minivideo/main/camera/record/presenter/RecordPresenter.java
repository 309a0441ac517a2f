package com.bi.minivideo.main.camera.record.presenter;

import com.bi.minivideo.main.camera.record.game.GameComponent;

/** The camera-recording screen's presenter, with its game panel. */
public class RecordPresenter {
    private final GameComponent gameComponent = new GameComponent();

    public GameComponent getGameComponent() {
        return gameComponent;
    }
}
