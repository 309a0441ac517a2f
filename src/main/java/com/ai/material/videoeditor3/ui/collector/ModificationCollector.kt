/*
 * Accumulates Modification entries in the order they are added, and lets callers read them all or
 * look one up by source path.
 */
package com.ai.material.videoeditor3.ui.collector

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class ModificationCollector {

    private val modificationList: CopyOnWriteArrayList<Modification> by lazy { CopyOnWriteArrayList() }

    fun addFileModification(srcFile: File, dstFile: File) {
        modificationList.add(Modification(srcFile.absolutePath, dstFile.absolutePath))
    }

    fun addPathModification(srcPath: String, dstPath: String) {
        modificationList.add(Modification(srcPath, dstPath))
    }

    fun addModification(modification: Modification) {
        modificationList.add(modification)
    }

    fun getModifications(): List<Modification> = modificationList

    fun findBySrcPath(srcPath: String): Modification? {
        // Entries with the same srcPath are all kept; this returns the earliest one added, or null
        // if none match.
        return modificationList.firstOrNull { it.srcPath == srcPath }
    }
}
