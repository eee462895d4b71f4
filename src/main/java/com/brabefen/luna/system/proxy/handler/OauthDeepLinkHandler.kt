/*
 * Handles OAuth deep links by their full URI path. "/keybyamazon" reads three query parameters
 * into a SetupResultByAmazon. "/" instead reads a "result" string from the intent's extras, not
 * from the URI. Each success stores a completion callback that starts WorksWithPartnerV2Activity
 * once the bundle's owner supplies a Context. Other paths, missing extras and a missing result are
 * only logged, and the callback is left unset.
 */
package com.brabefen.luna.system.proxy.handler

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.brabefen.luna.system.proxy.handler.model.IDeepLinkBundle
import com.brabefen.luna.system.proxy.handler.model.IDeepLinkHandler
import com.brabefen.luna.ui.setup.brabeFenAccessV2.WorksWithPartnerV2Activity
import com.brabefen.luna.ui.setup.brabeFenAccessV2.amazon.SetupResultByAmazon
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class OauthDeepLinkHandler : IDeepLinkHandler {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(OauthDeepLinkHandler::class.java.simpleName)

        @VisibleForTesting
        const val PATH_KEY_BY_AMAZON = "/keybyamazon"
        @VisibleForTesting
        const val KBYA_COMPLETION = "completion"
        @VisibleForTesting
        const val KBYA_ERROR = "error"
        @VisibleForTesting
        const val KBYA_STATUS = "status"

        @VisibleForTesting
        const val AAECOSYSTEMHOME_RESULT = "result"
        @VisibleForTesting
        const val COMPLETED = "complete"

        private fun startAmazonSetupActivity(
            completion: String,
            error: String,
            status: String,
            context: Context
        ) {
            context.startActivity(
                WorksWithPartnerV2Activity.newIntentByAmazon(
                    context,
                    SetupResultByAmazon(completion, error, status, "com.amazon.cosmos")
                )
            )
        }

        private fun startV2ResultActivity(
            brabeFenHomeResult: String,
            context: Context
        ) {
            context.startActivity(
                WorksWithPartnerV2Activity.newIntent(
                    context,
                    brabeFenHomeResult == COMPLETED
                )
            )
        }

    }

    private fun handleKeyByAmazon(deepLinkBundle: IDeepLinkBundle) {
        // Each absent parameter becomes "", so this path always sets the callback. For example,
        // "?status=ok" gives completion "", error "" and status "ok".
        val completion = deepLinkBundle.uri.getQueryParameter(KBYA_COMPLETION) ?: ""
        val error = deepLinkBundle.uri.getQueryParameter(KBYA_ERROR) ?: ""
        val status = deepLinkBundle.uri.getQueryParameter(KBYA_STATUS) ?: ""
        deepLinkBundle.completionCallback = { context ->
            startAmazonSetupActivity(completion, error, status, context)
        }
    }

    private fun handleResultExtras(deepLinkBundle: IDeepLinkBundle) {
        // also returns its receiver, so each elvis fires only when its own lookup is null. The
        // inner one fires on a missing "result", the outer one on null extras.
        deepLinkBundle.intent.extras?.also { bundle ->
            bundle.getString(AAECOSYSTEMHOME_RESULT)?.also { code ->
                logger.debug("Calling v2 integration result: $code")
                deepLinkBundle.completionCallback = { context ->
                    startV2ResultActivity(code, context)
                }
            } ?: logger.error("Could not find oauth query parameter result")
        } ?: logger.error("Extras are null")
    }

    override suspend fun handleDeepLink(deepLinkBundle: IDeepLinkBundle) {
        // The match is on the whole path string, so "/keybyamazon/" or "/x/keybyamazon" fall to
        // else, as does a null path.
        when (deepLinkBundle.uri.path) {
            PATH_KEY_BY_AMAZON -> handleKeyByAmazon(deepLinkBundle)
            "/" -> handleResultExtras(deepLinkBundle)
            else -> logger.warn("Path '${deepLinkBundle.uri.path}' not handled.  Ignoring.")
        }
    }
}
