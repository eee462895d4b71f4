/*
 * Sends every deep link to the app's launch activity without reading the URI. It does this by
 * storing a completion callback that opens the activity once the bundle's owner supplies a
 * Context.
 */
package com.brabefen.luna.system.proxy.handler

import android.content.Context
import com.brabefen.luna.system.proxy.handler.model.IDeepLinkBundle
import com.brabefen.luna.system.proxy.handler.model.IDeepLinkHandler
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object LauncherDeepLinkHandler :
    IDeepLinkHandler {

    private val logger: Logger = LoggerFactory.getLogger(LauncherDeepLinkHandler::class.java.simpleName)

    private fun openLauncher(context: Context) {
        context.startActivity(
            context.packageManager.getLaunchIntentForPackage(context.packageName)
        )
    }

    override suspend fun handleDeepLink(deepLinkBundle: IDeepLinkBundle) {
        logger.info("Sending to Launcher Activity")

        // Assigning the callback replaces any callback already on the bundle. The activity starts
        // only when the owner invokes it.
        deepLinkBundle.completionCallback = { context ->
            openLauncher(context)
        }
    }
}
