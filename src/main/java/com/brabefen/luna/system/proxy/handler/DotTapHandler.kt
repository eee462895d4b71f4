/*
 * Routes deep links whose first path segment is "dot" to a Dot Lock/Unlock launch. handleDeepLink
 * checks the path, and handleDotLink parses the URI into DotContent using the current time.
 * Nothing is launched at that point; a completion callback is stored on the bundle instead. When
 * the bundle's owner later calls that callback with a Context, launchDotOperation reopens the
 * app's own launch activity with the Dot content attached. Empty or other paths, and URIs that
 * yield no content, are only logged and leave the callback unset.
 */
package com.brabefen.luna.system.proxy.handler

import android.content.Context
import android.content.Intent
import com.brabefen.luna.dot.model.DotContent
import com.brabefen.luna.dot.model.putDotContent
import com.brabefen.luna.dot.model.toDotContent
import com.brabefen.luna.system.proxy.handler.model.IDeepLinkBundle
import com.brabefen.luna.system.proxy.handler.model.IDeepLinkHandler
import java.time.Instant
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DotTapHandler : IDeepLinkHandler {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(DotTapHandler::class.java.simpleName)

        fun launchDotOperation(handler: DotTapHandler, content: DotContent, context: Context) {
            logger.info("[YaleDot.DotTapHandler] Launching Dot Lock/Unlock operation")
            handler.launchDotActivity(context, content)
        }
    }

    /**
     * Handles the Dot Lock/Unlock deep link: reads the Dot content from the URI
     * and launches the operation once the deep link completes.
     */
    private fun handleDotLink(deepLinkBundle: IDeepLinkBundle) {
        val uri = deepLinkBundle.uri
        // The instant is captured once, here, and handed to the parser, so it comes from when the
        // link is handled rather than when the callback runs.
        val now = Instant.now()
        val dotContent = uri.toDotContent(now)

        // Returning without assigning completionCallback means a bad link produces no launch at
        // all.
        if (dotContent == null) {
            logger.warn("[YaleDot.DotTapHandler] Missing parameters: dotId or dotSerialNumber are incorrect. URI=$uri")
            return
        }

        // The lambda captures this handler and the parsed content, so the launch waits until the
        // owner invokes the callback and supplies a Context.
        deepLinkBundle.completionCallback = { context ->
            launchDotOperation(this, dotContent, context)
        }
    }

    private fun launchDotActivity(context: Context, dotContent: DotContent) {

        // getLaunchIntentForPackage returns null when the package has no launchable activity,
        // which is why each step below uses a safe call.
        val launchIntent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
        launchIntent?.putDotContent(dotContent)
        // CLEAR_TOP makes an existing instance of the launch activity in the task come forward
        // with the activities above it removed, instead of a new copy being stacked.
        launchIntent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        launchIntent?.let {
            context.startActivity(it)
        } ?: logger.error("Unable to create intent for Dot Operation Activity.")
    }

    override suspend fun handleDeepLink(deepLinkBundle: IDeepLinkBundle) =
        with(deepLinkBundle.uri.pathSegments) {
            // The isEmpty branch must come first because first() throws on an empty list. For
            // example, "/dot/abc" gives ["dot","abc"] and is handled, while "/lock" is logged and
            // ignored.
            when {
                isEmpty() ->
                    logger.warn("Deep link path is empty. Ignoring.")
                first() == "dot" ->
                    handleDotLink(deepLinkBundle)
                else ->
                    logger.warn("Unhandled deep link path: ${deepLinkBundle.uri.path}. Ignoring.")
            }
        }
}
