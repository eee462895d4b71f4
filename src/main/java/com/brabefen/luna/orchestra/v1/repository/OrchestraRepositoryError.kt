package com.brabefen.luna.orchestra.v1.repository

/** A failed access-request call: its cause, and [code] -1002 (no network), -1001 (HTTP error) or 0. */
class OrchestraRepositoryError(cause: Throwable, val code: Int) : Exception(cause.message, cause)
