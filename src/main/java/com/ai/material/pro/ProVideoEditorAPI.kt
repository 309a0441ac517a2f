/*
 * Entry point for the pro video editor. init stores the server API and callback classes that the
 * VeServices extensions later instantiate. startActivityForResult hands the options to
 * ProVideoEditActivity, and parseUserInputData reads the user input bundle back out of the result
 * Intent. Call init before either extension is first read, because those extensions keep the first
 * instance they create.
 */
package com.ai.material.pro

import android.content.Intent
import android.os.Bundle

import com.ai.material.pro.ui.ProVideoEditActivity
import com.ai.material.pro.ui.panel.repo.IProEditorServerApi

object ProVideoEditorAPI {

    internal var serverApiCls: Class<out IProEditorServerApi>? = null
    internal var callbackCls: Class<out IProCallback>? = null


    fun init(serverApiCls: Class<out IProEditorServerApi>, callbackCls: Class<out IProCallback>) {
        ProVideoEditorAPI.serverApiCls = serverApiCls
        ProVideoEditorAPI.callbackCls = callbackCls
    }

    /**
     * 获取 [startActivityForResult] 返回的用户输入数据
     */
    fun parseUserInputData(resultCode: Int, data: Intent?): Bundle? {
        // Returns null when data is null or carries no bundle under this key.
        return data?.getBundleExtra("ProVideoEditActivity.extra_user_input_data")
    }

    /**
     * 启动[ProVideoEditActivity]进行视频编辑
     *
     * @param activityOrFragment 可以是Activity，也可以是fragment
     * @param options 视频编辑options配置
     * @param userInputData 需要传递给Activity/Fragment的额外参数
     * @param requestCode startActivityForResult时传入的requestcode
     */
    fun startActivityForResult(
        activityOrFragment: Any,
        options: ProVideoOptions,
        userInputData: Bundle?,
        requestCode: Int
    ) {
        ProVideoEditActivity.startForResult(
            activityOrFragment,
            options,
            userInputData,
            requestCode
        )
    }

}
