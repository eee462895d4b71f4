package com.brabefen.luna.network.dataStream

/** A failure of the live-data service; [code] is the HTTP status of the call that failed. */
class PubSubException(val code: Int, message: String?, cause: Throwable? = null) : Exception(message, cause)
