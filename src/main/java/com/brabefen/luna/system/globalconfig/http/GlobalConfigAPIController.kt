/*
 * Builds the HTTP client for the global config service and wraps its one call so that errors come
 * back as response values instead of exceptions. The companion's create sets up OkHttp with
 * logging and header interceptors, points Retrofit at the configured base address and hands the
 * generated GlobalConfigAPI to the controller.
 */
package com.brabefen.luna.system.globalconfig.http

import com.brabefen.luna.system.globalconfig.GlobalConfigData
import com.quabevan.network.ApiResponse
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class GlobalConfigAPIController(private val mApi: GlobalConfigAPI) {

    /**
     * Cancellation is rethrown so a cancelled coroutine stops as normal; any other exception is
     * wrapped as an error response for the caller.
     */
    suspend fun getGlobalConfig(): ApiResponse<GlobalConfigData> {
        return try {
            ApiResponse.create(mApi.getGlobalConfig())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResponse.create(e, null)
        }
    }

    companion object {

        /**
         * Connect, write and read timeouts are each 10 seconds; application interceptors run in
         * the order added, so the logger sees a request before GlobalConfigInterceptor replaces
         * its headers.
         */
        fun create(apiKey: String, accessToken: String?): GlobalConfigAPIController {
            val logLevel = HttpLoggingInterceptor.Level.BASIC
            val okHttp = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(HttpLoggingInterceptor().setLevel(logLevel))
                .addInterceptor(GlobalConfigInterceptor(apiKey, accessToken))

            // The config service's address is a setting (luna.globalConfig.root), else its own.
            val apiUrl = System.getProperty("luna.globalConfig.root") ?: "https://global-config.example/"

            // Retrofit requires the base URL, including one set through the system property, to
            // end in "/", and validateEagerly makes create check every GlobalConfigAPI method here
            // rather than on first use.
            val api = Retrofit.Builder().baseUrl(apiUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .validateEagerly(true)
                .client(okHttp.build())
                .build().create(GlobalConfigAPI::class.java)

            return GlobalConfigAPIController(api)
        }
    }
}
