package com.quabevan.util

import android.util.Base64

/** The claims of a signed access token (header.payload.signature): its payload as JSON text. */
fun parseAccessTokenToJson(accessToken: String): String {
    val payload = accessToken.split(".").getOrNull(1) ?: throw IllegalArgumentException("Not a signed token")
    return String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8)
}

/** The app name the requests' User-Agent starts with, for the app's flavor. */
fun getAppFlavor(appFlavor: String): String = appFlavor.ifBlank { "app" }
