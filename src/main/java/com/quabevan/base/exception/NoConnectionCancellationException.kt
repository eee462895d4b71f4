package com.quabevan.base.exception

import kotlinx.coroutines.CancellationException

/** Cancels waiting for a command result because the connection went away; [status] tells why. */
class NoConnectionCancellationException(val status: Int, message: String = "Connection lost ($status)") :
    CancellationException(message)
