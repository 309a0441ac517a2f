package com.yy.bi.videoeditor.widget

/** The press feedback of the editor's icon buttons. */
class ButtonTouchListener : ClickZoomTouchListener(0.85f)
