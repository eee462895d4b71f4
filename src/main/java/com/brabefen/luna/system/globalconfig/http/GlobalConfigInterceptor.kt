/*
 * Puts one fixed set of headers on every request of the global config client. The set is built
 * once from the API key, the optional access token and device values from ApiUtils.
 */
package com.brabefen.luna.system.globalconfig.http

import com.brabefen.luna.network.http.ApiUtils
import java.util.Locale
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Response

class GlobalConfigInterceptor(apiKey: String, accessToken: String?) : Interceptor {

    private val headers: Headers

    init {
        val builder = Headers.Builder()
            .add("User-Agent", ApiUtils.userAgent())
            .add("content-type", "application/json")
            .add("x-branding", "examplebrand".lowercase(Locale.getDefault()))
            .add("x-country", ApiUtils.userCountry())
            .add("x-api-key", apiKey)

        // With no token the x-access-token header is left out instead of being sent empty.
        if (accessToken != null) {
            builder.add("x-access-token", accessToken)
        }
        // Built once, so a changed key or token needs a new interceptor.
        headers = builder.build()
    }

    // Replaces all request headers with the fixed set built above.
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().headers(headers).build())
}
