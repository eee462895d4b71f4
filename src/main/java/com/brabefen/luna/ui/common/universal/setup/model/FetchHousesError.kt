package com.brabefen.luna.ui.common.universal.setup.model

/** The user's houses couldn't be fetched from the cloud. */
class FetchHousesError(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
