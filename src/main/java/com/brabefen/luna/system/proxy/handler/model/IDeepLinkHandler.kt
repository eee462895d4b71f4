package com.brabefen.luna.system.proxy.handler.model

/** Reads a deep link and, when it can act on it, sets the bundle's completion callback. */
interface IDeepLinkHandler {
    suspend fun handleDeepLink(deepLinkBundle: IDeepLinkBundle)
}
