/*
 * Handles OAuth app links by their last path segment, and only "amazonalexa" is acted on. For that
 * path, the "code" query parameter is read right away, and a completion callback is stored that
 * later starts WorksWithPartnerV2Activity with that value. Any other segment, including a null
 * one, is only logged.
 */
package com.brabefen.luna.system.proxy.handler

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.brabefen.luna.system.proxy.handler.model.IDeepLinkBundle
import com.brabefen.luna.system.proxy.handler.model.IDeepLinkHandler
import com.brabefen.luna.ui.setup.brabeFenAccessV2.WorksWithPartnerV2Activity
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class OauthAppLinkHandler : IDeepLinkHandler {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(OauthAppLinkHandler::class.java.simpleName)

        @VisibleForTesting
        const val PATH_AMAZON_ALEXA = "amazonalexa"
        @VisibleForTesting
        const val AMAZON_ALEXA_CODE = "code"

        private fun startAlexaActivity(
            keyByAmazonResult: String,
            context: Context
        ) {
            context.startActivity(
                WorksWithPartnerV2Activity.newIntentByAmazonAlexa(
                    context,
                    keyByAmazonResult
                )
            )
        }
    }

    private fun handleAlexaLink(deepLinkBundle: IDeepLinkBundle) {
        // A missing code becomes the empty string, so the callback is still set and the activity
        // still starts. For example, ".../amazonalexa?code=X" passes "X", while ".../amazonalexa"
        // passes "".
        val keyByAmazonResult = deepLinkBundle.uri.getQueryParameter(AMAZON_ALEXA_CODE) ?: ""
        deepLinkBundle.completionCallback = { context ->
            startAlexaActivity(keyByAmazonResult, context)
        }
    }

    override suspend fun handleDeepLink(deepLinkBundle: IDeepLinkBundle) {
        // Only the last segment is compared, so "/a/b/amazonalexa" also matches. A URI with no
        // path yields null and falls to the else branch.
        val path = deepLinkBundle.uri.lastPathSegment
        when (path) {
            PATH_AMAZON_ALEXA -> handleAlexaLink(deepLinkBundle)
            else -> logger.warn("Path '$path' not handled.  Ignoring.")
        }
    }

}
