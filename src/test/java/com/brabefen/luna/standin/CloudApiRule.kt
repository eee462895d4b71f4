package com.brabefen.luna.standin

import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.system.LunaConfig
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.rules.ExternalResource

/** Runs the cloud stand-in around a test with the app's API root pointed at it; signs out afterwards. */
class CloudApiRule : ExternalResource() {

    private val server = CloudApiServer(0)

    fun baseUrl(): String = server.baseUrl()

    /** Puts a document on the stand-in, as the cloud would hold it. */
    fun put(path: String, json: String) {
        val request = Request.Builder().url(baseUrl() + path).put(json.toRequestBody("application/json".toMediaType()))
        OkHttpClient().newCall(request.build()).execute().close()
    }

    /** What the stand-in holds at [path]. */
    fun get(path: String): String =
        OkHttpClient().newCall(Request.Builder().url(baseUrl() + path).build()).execute().use { it.body!!.string() }

    private var running = false

    /** Takes the server away in mid-test, for the "cloud unreachable" paths. */
    fun stop() {
        if (running) server.stop()
        running = false
    }

    override fun before() {
        server.start()
        running = true
        System.setProperty(BrabeFenAPIRestAdapter.API_ROOT_PROPERTY, server.baseUrl())
    }

    override fun after() {
        stop()
        System.clearProperty(BrabeFenAPIRestAdapter.API_ROOT_PROPERTY)
        // The settings object outlives the test's app: later tests start signed out.
        LunaConfig.getConfig().accessToken = null
    }
}
