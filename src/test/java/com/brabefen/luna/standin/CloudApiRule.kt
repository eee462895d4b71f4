package com.brabefen.luna.standin

import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.system.LunaConfig
import org.junit.rules.ExternalResource

/** Runs the cloud stand-in around a test with the app's API root pointed at it; signs out afterwards. */
class CloudApiRule : ExternalResource() {

    private val server = CloudApiServer(0)

    fun baseUrl(): String = server.baseUrl()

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
