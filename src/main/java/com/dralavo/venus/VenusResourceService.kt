/*
 * Declares the model resource service: listener registration, init and teardown, loading and
 * preloading model types by name, and queries for a type's bean and load state. All methods except
 * isHadLoadListSuccess are marked for the UI thread.
 */
package com.dralavo.venus

import android.content.Context
import androidx.annotation.Keep
import androidx.annotation.UiThread
import model.VenusModelBean
import java.util.HashMap

@Keep
interface VenusResourceService {
    @UiThread
    fun register(listener: VenusListener?)
    @UiThread
    fun unRegister(listener: VenusListener?)

    @UiThread
    fun init(context: Context)

    @UiThread
    fun onDestroy()

    @UiThread
    fun startLoad(vararg venus: String)

    @UiThread
    fun getVenusModelBean(venus: String): VenusModelBean?

    @UiThread
    fun preLoad(vararg venus: String)
    /**
     * 检查资源是否加载
     */
    @UiThread
    fun getVenusModelHadLoad(venus: String): Array<String>?

    @UiThread
    fun getVenusModelHadLoadList(vararg venus: String): HashMap<String, Array<String>>


    /**
     * 检查资源是否加载
     */
    fun isHadLoadListSuccess(vararg venus: String): Boolean
}
