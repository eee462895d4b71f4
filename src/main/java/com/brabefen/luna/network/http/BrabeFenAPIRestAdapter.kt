package com.brabefen.luna.network.http

import com.brabefen.luna.utils.BrabeFenUtils
import com.google.gson.Gson
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Builds the Retrofit client of the app's cloud API. The API root is a setting: the system property
 * [API_ROOT_PROPERTY], else [DEFAULT_API_ROOT].
 */
object BrabeFenAPIRestAdapter {

    const val API_ROOT_PROPERTY = "luna.api.root"
    const val DEFAULT_API_ROOT = "https://api.app.example/"

    @Volatile
    private var api: BrabeFenAPI? = null
    private var apiBuiltFor: String? = null

    @JvmStatic
    fun getApiRoot(): String = System.getProperty(API_ROOT_PROPERTY) ?: DEFAULT_API_ROOT

    /** The API client for the current root; rebuilt when the root setting changes. */
    @JvmStatic
    @Synchronized
    fun getAPI(): BrabeFenAPI {
        val root = getApiRoot()
        api?.takeIf { apiBuiltFor == root }?.let { return it }
        val client = OkHttpClient.Builder()
            .connectTimeout(90, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                // Calls carry the signed-in account's session, when there is one.
                val token = BrabeFenUtils.chooseAccessToken()
                val request = chain.request().newBuilder()
                if (!token.isNullOrBlank()) request.header("x-access-token", token)
                chain.proceed(request.build())
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(root)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(BrabeFenAPI::class.java)
            .also { api = it; apiBuiltFor = root }
    }
}
