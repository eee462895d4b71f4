package com.brabefen.luna.orchestra.v1.util

/** A failure of an access-request action, as the access-request screens report it. */
open class OrchestraException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
