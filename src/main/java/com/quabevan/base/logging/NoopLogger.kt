/*
 * Discards every message and reports no level as loggable, so the lazy helpers never run their
 * lambdas. log() falls back to Logger's dispatch onto these empty methods.
 */
package com.quabevan.base.logging

object NoopLogger : Logger {

    override fun v(msg: String) = Unit

    override fun d(msg: String) = Unit

    override fun i(msg: String) = Unit

    override fun w(msg: String) = Unit

    override fun e(msg: String) = Unit

    override fun v(t: Throwable, msg: String) = Unit

    override fun d(t: Throwable, msg: String) = Unit

    override fun i(t: Throwable, msg: String) = Unit

    override fun w(t: Throwable, msg: String) = Unit

    override fun e(t: Throwable, msg: String) = Unit

    override fun isLoggable(@LogLevel level: Int) = false

}
