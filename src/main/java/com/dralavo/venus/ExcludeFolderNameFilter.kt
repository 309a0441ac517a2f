package com.dralavo.venus

import model.VenusModelBean
import java.io.File
import java.io.FilenameFilter

/**
 * Accepts every entry except the bean's folder (named by its version). Null names are rejected.
 */
class ExcludeFolderNameFilter(private val bean: VenusModelBean) : FilenameFilter {

    override fun accept(file: File?, s: String?): Boolean =
            s != null && s != bean.venusVersion
}
