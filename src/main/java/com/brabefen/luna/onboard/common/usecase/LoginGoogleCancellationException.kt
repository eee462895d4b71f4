package com.brabefen.luna.onboard.common.usecase

/** The user dismissed the Google sign-in; callers show no error for it. */
class LoginGoogleCancellationException(message: String, cause: Throwable?) : Exception(message, cause)
