package com.brabefen.luna.orchestra.v1.repository

import com.brabefen.luna.orchestra.v1.util.OrchestraException

/** A failed access-request call: its cause, and [code] -1002 (no network), -1001 (HTTP error) or 0. */
class OrchestraRepositoryError(cause: Throwable, val code: Int) : OrchestraException(cause.message, cause)
