/*
 * Lazily creates and caches one IProCallback and one IProEditorServerApi from the classes
 * registered through ProVideoEditorAPI.init, exposed as VeServices extension properties. The
 * receiver is not used, so every VeServices instance sees the same two cached objects, created
 * under double-checked locking on one shared lock.
 */
package com.ai.material.pro

import com.ai.material.pro.ui.panel.repo.IProEditorServerApi
import com.yy.bi.videoeditor.interfaces.VeServices

import com.dralavo.log.Logger

@Volatile
private var sCallback: IProCallback? = null
val VeServices.proCallback: IProCallback?
    get() {
        if (sCallback == null) {
            synchronized(lock) {
                if (sCallback == null) {
                    ProVideoEditorAPI.callbackCls?.let {
                        // Class.newInstance needs an accessible no-argument constructor. On
                        // failure the error is logged and the field stays null, so the next read
                        // tries again, as it also does while no class is registered.
                        sCallback = try {
                            it.newInstance()
                        } catch (e: Exception) {
                            Logger.e("getProServerAPI", "getProCallback failed.", e)
                            null
                        }
                    }
                }
            }
        }
        return sCallback
    }

@Volatile
private var sServerApi: IProEditorServerApi? = null
val VeServices.proServerAPI: IProEditorServerApi?
    get() {
        if (sServerApi == null) {
            synchronized(lock) {
                if (sServerApi == null) {
                    ProVideoEditorAPI.serverApiCls?.let {
                        sServerApi = try {
                            it.newInstance()
                        } catch (e: Exception) {
                            Logger.e("getProServerAPI", "getProServerAPI failed.", e)
                            null
                        }
                    }
                }
            }
        }
        return sServerApi
    }

private val lock = ByteArray(0)
