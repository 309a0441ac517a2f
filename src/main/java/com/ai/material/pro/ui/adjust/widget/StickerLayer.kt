package com.ai.material.pro.ui.adjust.widget

import android.content.Context

/** The layer of a sticker effect. */
class StickerLayer(context: Context) : DoubleLayer(context)
