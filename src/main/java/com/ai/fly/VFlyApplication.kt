package com.ai.fly

import android.app.Application
import com.dralavo.commonutil.system.RuntimeContext

/** The app's start: sets up at run time what the code reads. */
class VFlyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        RuntimeContext.init(this)
    }
}
