package com.ai.material.pro.ui.panel.download

import java.io.Serializable

/** A font the server offers for an effect's text. */
class FontInfo : Serializable {
    var fontName: String? = null
    var fontUrl: String? = null
}
