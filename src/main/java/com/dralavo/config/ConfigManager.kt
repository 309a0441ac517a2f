package com.dralavo.config

import com.dralavo.config.callback.ConfigChangeCallback
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's remote config: string values by key, and callbacks per key told of each change.
 * [update] takes the values a config source delivers.
 */
object ConfigManager {
    private val values = ConcurrentHashMap<String, String>()
    private val callbacks = ConcurrentHashMap<String, CopyOnWriteArrayList<ConfigChangeCallback>>()

    @JvmStatic
    fun getBoolean(key: String, def: Boolean): Boolean = values[key]?.toBooleanStrictOrNull() ?: def

    @JvmStatic
    fun addCallback(key: String, callback: ConfigChangeCallback) {
        callbacks.getOrPut(key) { CopyOnWriteArrayList() }.addIfAbsent(callback)
    }

    @JvmStatic
    fun removeCallback(key: String, callback: ConfigChangeCallback) {
        callbacks[key]?.remove(callback)
    }

    /** Stores [newValues] and tells each key's callbacks about a value that changed. */
    @JvmStatic
    fun update(newValues: Map<String, String>) {
        for ((key, value) in newValues) {
            if (values.put(key, value) != value) {
                callbacks[key]?.forEach { it.keyChanged(value) }
            }
        }
    }
}
