package com.quabevan.util

import java.io.IOException

/** The signed-in session's access token has passed its expiry time. */
object TokenExpiredError {
    /** Thrown instead of sending a request with an expired token (an IOException, so the call fails rather than the client). */
    class TokenExpiredException : IOException("The access token has expired")
}
