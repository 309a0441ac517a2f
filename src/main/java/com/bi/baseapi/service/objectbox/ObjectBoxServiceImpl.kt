package com.bi.baseapi.service.objectbox

import com.bi.minivideo.main.music.db.MyObjectBox
import io.objectbox.Box
import io.objectbox.BoxStore
import tv.athena.annotation.ServiceRegister
import tv.athena.util.RuntimeInfo

/** Opens the store in the app's files folder on first use. */
@ServiceRegister(serviceInterface = IObjectBoxService::class)
class ObjectBoxServiceImpl : IObjectBoxService {
    private val store: BoxStore by lazy { MyObjectBox.builder().androidContext(RuntimeInfo.sAppContext).build() }

    override fun <T> boxFor(entityClass: Class<T>): Box<T> = store.boxFor(entityClass)
}
