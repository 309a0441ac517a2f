package com.bi.minivideo.main.expression;

import com.bi.minivideo.main.camera.record.game.data.GroupExpandJson;

/** The camera's expression effects (stickers, music magic). */
public interface IExpressionCore {
    /** The expression of [type] currently applied, or null. */
    ExpressionInfo getCurrentExpression(GroupExpandJson.ExpressionType type);
}
