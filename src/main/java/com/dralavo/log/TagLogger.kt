package com.dralavo.log

/** Logger bound to one tag, as handed out by [Logger.tag]. */
class TagLogger(private val tag: String) {
    fun d(t: Throwable?) = Logger.d(tag, t)

    fun debug(msg: String, vararg args: Any?) = Logger.d(tag, msg, *args)

    fun info(msg: String, vararg args: Any?) = Logger.i(tag, msg, *args)

    fun error(msg: String, t: Throwable?) = Logger.e(tag, msg, t)

    fun error(t: Throwable?, msg: String, vararg args: Any?) = Logger.e(tag, t, msg, *args)
}
