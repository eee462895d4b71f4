package com.brabefen.luna.repository

/** The server's answer on an identifier's verification link: [verified] once the user has opened it. */
data class AutoVerificationEmail(val verified: Boolean)

/** The verification link has expired: the server answered 401. */
object EmailExpiredException : Exception("The verification link has expired")
