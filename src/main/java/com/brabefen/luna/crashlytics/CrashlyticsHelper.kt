package com.brabefen.luna.crashlytics

/** Where the app reports errors it recovers from, with breadcrumbs that go along with them. */
interface CrashlyticsHelper {
    fun recordException(throwable: Throwable)

    fun log(message: String)
}
