/*
 * Declares an annotation with source retention, nested in a generic class that has only an empty
 * companion object.
 */
package com.yy.bi.videoeditor.utils

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * 此类为注解声明类
 */
class SourceAnnotationHolder<T> {
    /**
     * 仅在源码中保留的注解
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class SourceRetained

    companion object

}
