/*
 * Forwards each call to the android.util.Log method of the same level, passing the tag, message
 * and throwable unchanged.
 */
package com.quabevan

/** Tagged logging for the shared library code; hands on to Android's log. */
object Log {

    @JvmStatic
    @JvmOverloads
    fun d(tag: String, msg: String, t: Throwable? = null) {
        android.util.Log.d(tag, msg, t)
    }

    @JvmStatic
    @JvmOverloads
    fun i(tag: String, msg: String, t: Throwable? = null) {
        android.util.Log.i(tag, msg, t)
    }

    @JvmStatic
    @JvmOverloads
    fun w(tag: String, msg: String, t: Throwable? = null) {
        android.util.Log.w(tag, msg, t)
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String, t: Throwable? = null) {
        android.util.Log.e(tag, msg, t)
    }
}
