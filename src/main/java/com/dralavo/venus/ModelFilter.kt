package com.dralavo.venus

import java.io.File
import java.io.FilenameFilter

/** Accepts the entries of the resource root that belong to none of the given model types. */
class ModelFilter(private val venusTypes: List<String>) : FilenameFilter {
    override fun accept(dir: File?, name: String?): Boolean = name != null && name !in venusTypes
}
