/*
 * Keeps one .ttf file per font name in a cache subfolder made on first use, reports which fonts
 * still need downloading, and queries the server API for font info by name.
 */
package com.ai.material.pro.ui.panel.download

import com.ai.material.pro.proServerAPI
import com.ai.material.pro.ui.panel.repo.FetchResult
import com.ai.material.pro.ui.panel.repo.IProEditorServerApi
import com.yy.bi.videoeditor.interfaces.VeServices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import tv.athena.util.RuntimeInfo

object FontManger {

    private val fontCacheDir: String =
        File(RuntimeInfo.sAppContext.cacheDir, "font").also {
            it.mkdirs()
        }.absolutePath

    fun getFontFile(fontName: String) = File(fontCacheDir, "${fontName}.ttf")

    private val serverAPI: IProEditorServerApi?
        get() = VeServices.getInstance().proServerAPI

    suspend fun getFontUrlByName(fontNameList: List<String>): FetchResult<List<FontInfo>>? {
        return withContext(Dispatchers.IO) {
            // Names go out as one string joined by '|', so ["A", "B"] becomes "A|B"; with no
            // server API the result is null.
            serverAPI?.getFontByNamesList(fontNameList.joinToString("|"))
        }
    }

    fun needDownloadFont(fontName: String?): Boolean {
        // Null or empty names give false; otherwise true only while the cached file is missing.
        return fontName?.isNotEmpty() == true && !getFontFile(fontName).exists()
    }
}
