/*
 * Writes log lines to the Android log at verbose, debug, info, warn and error levels. Each level
 * has a few base methods that format the message and call android.util.Log. The many alias methods
 * only forward to those base methods. tag returns a logger that fixes the tag for later calls, and
 * calls without a tag use DEFAULT_TAG.
 */
package com.dralavo.log

import android.util.Log

/**
 * The app's logger, writing to android.util.Log. Messages with arguments are String.format
 * patterns; a pattern that does not match its arguments is logged as the pattern followed by them.
 */
object Logger {
    /**
     * Tag used by info(msg), log(msg), error(msg), logError(msg) and e(t), the overloads that take
     * no tag.
     */
    private const val DEFAULT_TAG = "VFly"

    @JvmStatic
    fun tag(tag: String): TagLogger = TagLogger(tag)

    @JvmStatic
    fun v(tag: String, msg: String, vararg args: Any?) {
        Log.v(tag, format(msg, args))
    }

    @JvmStatic
    fun verbose(tag: String, msg: String, vararg args: Any?) = v(tag, msg, *args)

    @JvmStatic
    fun trace(tag: String, msg: String, vararg args: Any?) = v(tag, msg, *args)

    @JvmStatic
    fun d(tag: String, msg: String, vararg args: Any?) {
        Log.d(tag, format(msg, args))
    }

    @JvmStatic
    fun d(tag: String, t: Throwable?) {
        // A null throwable logs an empty message. Otherwise the throwable's message is logged, and
        // Log adds its stack trace.
        Log.d(tag, t?.message ?: "", t)
    }

    @JvmStatic
    fun debug(tag: String, msg: String, vararg args: Any?) = d(tag, msg, *args)

    @JvmStatic
    fun i(tag: String, msg: String, vararg args: Any?) {
        Log.i(tag, format(msg, args))
    }

    @JvmStatic
    fun info(msg: String) = i(DEFAULT_TAG, msg)

    @JvmStatic
    fun info(tag: String, msg: String, vararg args: Any?) = i(tag, msg, *args)

    @JvmStatic
    fun infoFormat(tag: String, msg: String, vararg args: Any?) = i(tag, msg, *args)

    @JvmStatic
    fun infof(tag: String, msg: String, vararg args: Any?) = i(tag, msg, *args)

    @JvmStatic
    fun log(msg: String) = i(DEFAULT_TAG, msg)

    @JvmStatic
    fun log(tag: String, msg: String, vararg args: Any?) = i(tag, msg, *args)

    @JvmStatic
    fun logFormat(tag: String, msg: String, vararg args: Any?) = i(tag, msg, *args)

    @JvmStatic
    fun w(tag: String, msg: String, vararg args: Any?) {
        Log.w(tag, format(msg, args))
    }

    @JvmStatic
    fun warn(tag: String, msg: String, vararg args: Any?) = w(tag, msg, *args)

    @JvmStatic
    fun e(tag: String, msg: String, vararg args: Any?) {
        Log.e(tag, format(msg, args))
    }

    @JvmStatic
    fun e(tag: String, msg: String, t: Throwable?) {
        // The message is passed as is, not through format, so a percent sign in it needs no
        // escaping.
        Log.e(tag, msg, t)
    }

    @JvmStatic
    fun e(tag: String, t: Throwable?, msg: String, vararg args: Any?) {
        Log.e(tag, format(msg, args), t)
    }

    @JvmStatic
    fun e(t: Throwable?) {
        Log.e(DEFAULT_TAG, t?.message ?: "", t)
    }

    @JvmStatic
    fun error(msg: String) = e(DEFAULT_TAG, msg)

    /**
     * Resolves to the e overload that takes a message and a throwable, using the throwable's
     * message or an empty string.
     */
    @JvmStatic
    fun error(tag: String, t: Throwable?) = e(tag, t?.message ?: "", t)

    @JvmStatic
    fun error(tag: String, msg: String, vararg args: Any?) = e(tag, msg, *args)

    @JvmStatic
    fun error(tag: String, msg: String, t: Throwable?) = e(tag, msg, t)

    @JvmStatic
    fun error(tag: String, t: Throwable?, msg: String, vararg args: Any?) = e(tag, t, msg, *args)

    @JvmStatic
    fun errorFormat(tag: String, t: Throwable?, msg: String, vararg args: Any?) = e(tag, t, msg, *args)

    @JvmStatic
    fun errorWithCause(tag: String, msg: String, t: Throwable?) = e(tag, msg, t)

    @JvmStatic
    fun exception(tag: String, msg: String, t: Throwable?) = e(tag, msg, t)

    @JvmStatic
    fun logException(tag: String, t: Throwable?) = error(tag, t)

    @JvmStatic
    fun logError(msg: String) = e(DEFAULT_TAG, msg)

    @JvmStatic
    fun logError(tag: String, t: Throwable?, msg: String, vararg args: Any?) = e(tag, t, msg, *args)

    /**
     * With no arguments the pattern is returned unchanged, so a message with a stray percent sign
     * logs as written. On a mismatch, such as "%d items" with "x", String.format throws and the
     * result falls back to "%d items x": the pattern, a space, then the arguments joined by
     * commas.
     */
    internal fun format(msg: String, args: Array<out Any?>): String {
        if (args.isEmpty()) return msg
        return try {
            String.format(msg, *args)
        } catch (e: java.util.IllegalFormatException) {
            msg + " " + args.joinToString()
        }
    }
}
