package com.ai.fly

import android.app.Application
import android.content.pm.ApplicationInfo
import com.ai.fly.base.service.ABTestService
import com.alibaba.android.arouter.launcher.ARouter
import com.dralavo.commonutil.system.RuntimeContext
import com.dralavo.venus.VenusResourceService
import tv.athena.core.axis.Axis
import tv.athena.util.RuntimeInfo

/** The app's start: sets up at run time what the code reads. */
class VFlyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        RuntimeContext.init(this)
        RuntimeInfo.sAppContext = this
        RuntimeInfo.isDebuggable = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        ARouter.init(this)
        Axis.getService(ABTestService::class.java)?.checkAbInfoUpdate()
        Axis.getService(VenusResourceService::class.java)?.init(this)
    }
}
