package com.bi.minivideo.main.expression;

import com.bi.minivideo.main.camera.record.game.data.GroupExpandJson;

/** An expression (sticker or music magic) the camera applies: its image id and its kind. */
public class ExpressionInfo {
    public String mImgId;
    public GroupExpandJson.ExpressionType mType;
}
