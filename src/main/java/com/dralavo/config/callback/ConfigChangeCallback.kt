package com.dralavo.config.callback

/** Told the new value when a config key changes. */
interface ConfigChangeCallback {
    fun keyChanged(value: String)
}
