package com.brabefen.luna.model

/** A message a device screen shows in its error banner. */
data class ErrorBannerMessage(val text: String)
