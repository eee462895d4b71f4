package com.quabevan.base.exception

/** Base of the errors raised by the device communication library. */
open class BrabeFenException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
