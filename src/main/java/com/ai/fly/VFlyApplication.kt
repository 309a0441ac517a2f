/*
 * Fills the shared runtime state, then starts the router and the services that the rest of the
 * code looks up. RuntimeContext and RuntimeInfo come first because later steps and services read
 * the app context and debug flag from them. The route tables are registered before ARouter.init,
 * and each Axis service is skipped when none is registered. The video editor gets its server API,
 * edit router and result callback last.
 */
package com.ai.fly

import android.app.Application
import android.content.pm.ApplicationInfo
import com.ai.fly.base.service.ABTestService
import com.ai.fly.pro.ProEditRouter
import com.ai.fly.pro.ProResultCallback
import com.ai.material.pro.ProVideoEditorAPI
import com.ai.material.pro.ui.panel.repo.ProEditorServerApi
import com.ai.material.IVideoEditor3Service
import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.launcher.ARouter
import com.dralavo.commonutil.system.RuntimeContext
import com.dralavo.venus.VenusResourceService
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.serverapi.ServerAPIServiceImpl
import tv.athena.core.axis.Axis
import tv.athena.util.RuntimeInfo

/** The app's start: sets up at run time what the code reads. */
class VFlyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        RuntimeContext.init(this)
        RuntimeInfo.sAppContext = this
        // True only when the manifest marks the app debuggable.
        RuntimeInfo.isDebuggable = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        // The arouter-register plugin's part (this build has no plugin and no dex files to scan):
        // LogisticsCenter.loadRouterMap registers the generated route tables, so ARouter.init sees them.
        val register = LogisticsCenter::class.java.getDeclaredMethod("register", String::class.java).apply { isAccessible = true }
        // Each suffix completes a generated class name in the routes package; for example,
        // "Root$$app" gives ARouter$$Root$$app.
        listOf("Root\$\$arouterapi", "Providers\$\$arouterapi", "Root\$\$app", "Providers\$\$app")
            .forEach { register.invoke(null, "com.alibaba.android.arouter.routes.ARouter\$\$$it") }
        ARouter.init(this)
        Axis.getService(ABTestService::class.java)?.checkAbInfoUpdate()
        Axis.getService(VenusResourceService::class.java)?.init(this)
        Axis.getService(IVideoEditor3Service::class.java)?.init()
        VeServices.getInstance().setServerAPIService(ServerAPIServiceImpl())
        VeServices.getInstance().setEditRouter(ProEditRouter())
        ProVideoEditorAPI.init(ProEditorServerApi::class.java, ProResultCallback::class.java)
    }
}
