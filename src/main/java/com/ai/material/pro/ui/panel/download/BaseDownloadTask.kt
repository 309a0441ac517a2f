/*
 * Base for downloads that carry extra data and track a target path, status, progress and error;
 * subclasses supply the id, url and type.
 */
package com.ai.material.pro.ui.panel.download

abstract class BaseDownloadTask<T>(val extData: T) {
    companion object {
        const val TYPE_OTHER = "default"
        const val TYPE_FONT = "font"
        const val TYPE_EFFECT = "effect"
        const val TYPE_BG = "bg"
    }

    var path: String = ""

    var status = -1
    var progress = 0f

    var throwable: Throwable? = null

    abstract val id: Long
    abstract val url: String
    open var type = TYPE_OTHER

    /**
     * Two tasks are equal when they are the same class with the same target path, whatever their
     * urls.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        return path == (other as BaseDownloadTask<*>).path
    }

    override fun hashCode(): Int = path.hashCode()

}
