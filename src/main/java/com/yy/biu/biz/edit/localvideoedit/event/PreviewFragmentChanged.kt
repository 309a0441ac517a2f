package com.yy.biu.biz.edit.localvideoedit.event

/** The material page switched its player: true for the preview player, false for the template editor. */
class PreviewFragmentChanged(val isPreview: Boolean)
