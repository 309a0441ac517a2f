package com.ai.fly

import android.app.Application

/** The app's start: sets up at run time what the code reads. */
class VFlyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
    }
}
