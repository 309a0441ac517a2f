package com.bi.baseapi.service.objectbox

import io.objectbox.Box

/** The app's ObjectBox store. */
interface IObjectBoxService {
    fun <T> boxFor(entityClass: Class<T>): Box<T>
}
