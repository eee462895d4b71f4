package com.brabefen.luna.standin

import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.system.LunaConfig
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.rules.ExternalResource
import java.net.BindException
import java.net.URI

/**
 * Runs the cloud stand-in around a test with the app's API root pointed at it; signs out afterwards. Every test's
 * stand-in listens on the same port and the root setting stays, so an API client that work left running by the test
 * before builds for this test's app (before this rule starts) still reaches this test's stand-in.
 */
class CloudApiRule : ExternalResource() {

    private val server = (try { CloudApiServer(port) } catch (e: BindException) { CloudApiServer(0) })
        .also { port = URI(it.baseUrl()).port }

    fun baseUrl(): String = server.baseUrl()

    /** Puts a document on the stand-in, as the cloud would hold it. */
    fun put(path: String, json: String) {
        val request = Request.Builder().url(baseUrl() + path).put(json.toRequestBody("application/json".toMediaType()))
        OkHttpClient().newCall(request.build()).execute().close()
    }

    /** Posts [json] to the stand-in at [path], as a device or a service does; gives the answer. */
    fun post(path: String, json: String): String {
        val request = Request.Builder().url(baseUrl() + path).post(json.toRequestBody("application/json".toMediaType()))
        return OkHttpClient().newCall(request.build()).execute().use { it.body!!.string() }
    }

    /** What the stand-in holds at [path]. */
    fun get(path: String): String =
        OkHttpClient().newCall(Request.Builder().url(baseUrl() + path).build()).execute().use { it.body!!.string() }

    /** Runs [block] with the stand-in's answers held back: a request made meanwhile is answered once it ends. */
    fun <T> holdingAnswers(block: () -> T): T = synchronized(server) { block() }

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
        // The settings object outlives the test's app: later tests start signed out.
        LunaConfig.getConfig().accessToken = null
    }

    private companion object {
        /** The port of the stand-ins in this JVM (0 until the first one has bound one). */
        var port = 0
    }
}
