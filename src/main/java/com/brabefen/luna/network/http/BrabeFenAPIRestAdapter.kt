/*
 * Builds and caches one Retrofit client for the cloud API. getAPI reads the root from getApiRoot
 * on every call and returns the cached api when it was built for that same root; otherwise it
 * builds a new OkHttp client and Retrofit instance, then stores the client together with the root
 * it was built for. The client's interceptor runs on each request, so the access token is read
 * when a call is sent, not when the client is built. The shared gson handles dates, links, the
 * request status and the interface-typed model parts. getAPI is synchronized on this object, so
 * api and apiBuiltFor change together.
 */
package com.brabefen.luna.network.http

import android.net.Uri
import com.brabefen.luna.orchestra.util.model.impl.AccessCredentialImpl
import com.brabefen.luna.orchestra.util.model.impl.AccessRequestStatus
import com.brabefen.luna.orchestra.util.model.impl.ProviderBrandingImpl
import com.brabefen.luna.orchestra.util.model.impl.ServiceProviderImpl
import com.brabefen.luna.orchestra.util.model.impl.TimeWindowImpl
import com.brabefen.luna.orchestra.util.model.intf.AccessCredential
import com.brabefen.luna.orchestra.util.model.intf.ProviderBranding
import com.brabefen.luna.orchestra.util.model.intf.ServiceProvider
import com.brabefen.luna.orchestra.util.model.intf.TimeWindow
import com.brabefen.luna.utils.BrabeFenUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit
import org.joda.time.DateTime

/**
 * Builds the Retrofit client of the app's cloud API. The API root is a setting: the system property
 * [API_ROOT_PROPERTY], else [DEFAULT_API_ROOT].
 */
object BrabeFenAPIRestAdapter {

    /**
     * Setting this property at runtime makes the next getAPI call build a new client for the new
     * root.
     */
    const val API_ROOT_PROPERTY = "luna.api.root"
    /**
     * A root given through the property must also end in "/", because Retrofit's baseUrl rejects
     * one that doesn't.
     */
    const val DEFAULT_API_ROOT = "https://api.app.example/"

    /**
     * Volatile so any thread reading api sees the latest client; it is only written inside the
     * synchronized getAPI.
     */
    @Volatile
    private var api: BrabeFenAPI? = null
    /**
     * The root that api was built for, compared with the current root to decide whether to reuse
     * it; null until the first build.
     */
    private var apiBuiltFor: String? = null

    /**
     * Reads the cloud's ISO dates and links, and the access-request model: a status as its string, and
     * each interface-typed part as its implementation.
     */
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(DateTime::class.java, JsonDeserializer { json, _, _ -> DateTime(json.asString) })
        .registerTypeAdapter(Uri::class.java, JsonDeserializer { json, _, _ -> Uri.parse(json.asString) })
        .registerTypeAdapter(AccessRequestStatus::class.java, JsonDeserializer { json, _, _ -> AccessRequestStatus(json.asString) })
        .registerTypeAdapter(TimeWindow::class.java, JsonDeserializer<TimeWindow> { json, _, c -> c.deserialize(json, TimeWindowImpl::class.java) })
        .registerTypeAdapter(ServiceProvider::class.java, JsonDeserializer<ServiceProvider> { json, _, c -> c.deserialize(json, ServiceProviderImpl::class.java) })
        .registerTypeAdapter(ProviderBranding::class.java, JsonDeserializer<ProviderBranding> { json, _, c -> c.deserialize(json, ProviderBrandingImpl::class.java) })
        .registerTypeAdapter(AccessCredential::class.java, JsonDeserializer<AccessCredential> { json, _, c -> c.deserialize(json, AccessCredentialImpl::class.java) })
        .create()

    /**
     * Not cached: each call reads the system property again.
     */
    @JvmStatic
    fun getApiRoot(): String = System.getProperty(API_ROOT_PROPERTY) ?: DEFAULT_API_ROOT

    /** The API client for the current root; rebuilt when the root setting changes. */
    @JvmStatic
    @Synchronized
    fun getAPI(): BrabeFenAPI {
        // Read on every call so a changed property takes effect at once.
        val root = getApiRoot()
        // Example: the client was built for the default root and the property is later set to
        // another root; apiBuiltFor no longer matches, takeIf gives null, and a new client is
        // built.
        api?.takeIf { apiBuiltFor == root }?.let { return it }
        // Each of the three timeouts is 90 seconds.
        val client = OkHttpClient.Builder()
            .connectTimeout(90, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                // Calls carry the signed-in account's session, when there is one.
                val token = BrabeFenUtils.chooseAccessToken()
                val request = chain.request().newBuilder()
                // A null or blank token sends the request without the header, as before sign-in.
                if (!token.isNullOrBlank()) request.header("x-access-token", token)
                chain.proceed(request.build())
            }
            .build()
        // api and apiBuiltFor are only set in also, after the build succeeds; if building throws,
        // the previous client and root stay.
        return Retrofit.Builder()
            .baseUrl(root)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(BrabeFenAPI::class.java)
            .also { api = it; apiBuiltFor = root }
    }
}
