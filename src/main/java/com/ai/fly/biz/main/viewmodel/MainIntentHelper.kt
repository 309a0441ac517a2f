package com.ai.fly.biz.main.viewmodel

import android.content.Intent

/**
 * A deep link opens the home screen as ACTION_VIEW with the link as data; the screen reads links
 * from the "action" extra, so the link is copied there.
 */
object MainIntentHelper {
    fun parseIntent(intent: Intent?) {
        intent ?: return
        val data = intent.data ?: return
        if (Intent.ACTION_VIEW == intent.action && intent.getStringExtra("action") == null) {
            intent.putExtra("action", data.toString())
        }
    }
}
