/*
 * Maps a GcmMessageVersion to a shared GcmMessageHandler. Each handler is created lazily on its
 * first request and reused afterwards. The V2 handler comes from the app's injection entry point,
 * while V3 and the unversioned handler are constructed directly.
 */
package com.brabefen.luna.system.notifications.handler

import com.brabefen.luna.Injector
import com.brabefen.luna.system.notifications.handler.v3.GcmMessageHandlerV3

object GcmMessageHandlerFactory {

    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls still create only one
     * instance per version.
     */
    private val handlerV2Lazy = lazy { createHandlerV2() }
    private val handlerV3Lazy = lazy { createHandlerV3() }
    private val unversionedHandlerLazy = lazy { createUnversionedHandler() }

    private fun createHandlerV2() = Injector.getAppEntryPoint().gcmMessageHandlerV2()
    private fun createHandlerV3() = GcmMessageHandlerV3()
    private fun createUnversionedHandler() = UnversionedGcmMessageHandler()

    fun getHandlerV2(): GcmMessageHandler = handlerV2Lazy.value
    fun getHandlerV3(): GcmMessageHandler = handlerV3Lazy.value
    fun getUnversionedHandler(): GcmMessageHandler = unversionedHandlerLazy.value

    fun getGcmMessageHandler(version: GcmMessageVersion): GcmMessageHandler {
        return when (version) {
            GcmMessageVersion.VERSION_2 -> getHandlerV2()
            GcmMessageVersion.VERSION_3 -> getHandlerV3()
            // Version 1 messages share the unversioned handler.
            GcmMessageVersion.VERSION_1, GcmMessageVersion.UNVERSIONED -> getUnversionedHandler()
        }
    }
}
