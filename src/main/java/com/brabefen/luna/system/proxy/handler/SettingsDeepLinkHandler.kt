/*
 * Opens bridge settings for a lock from links whose first path segment is "bridge". The lockId
 * query parameter is used to look up the lock through LockRepository, and the lock's bridge id is
 * then taken. The completion callback that starts BridgeSettingActivity is stored only when all
 * three values exist. Any missing step is logged and returns early, leaving the callback unset.
 */
package com.brabefen.luna.system.proxy.handler

import android.content.Context
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.settings.bridgeV2.BridgeSettingActivity
import com.brabefen.luna.system.proxy.handler.model.IDeepLinkBundle
import com.brabefen.luna.system.proxy.handler.model.IDeepLinkHandler
import javax.inject.Inject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SettingsDeepLinkHandler @Inject constructor(
    private val mLockRepository: LockRepository
) : IDeepLinkHandler {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(SettingsDeepLinkHandler::class.java.simpleName)

        private fun startBridgeSettings(
            lockIdentifier: String,
            bridgeIdentifier: String,
            context: Context
        ) {
            logger.info("Starting bridge settings")
            context.startActivity(
                BridgeSettingActivity.createIntent(context, lockIdentifier, bridgeIdentifier)
            )
        }
    }

    private fun handleBridgeLink(deepLinkBundle: IDeepLinkBundle) {
        // return inside run exits handleBridgeLink itself, not just the lambda, so later lookups
        // are skipped.
        val lockIdentifier = deepLinkBundle.uri.getQueryParameter("lockId") ?: run {
            logger.warn("lockId is null")
            return
        }
        val lock = mLockRepository.lockFromDB(lockIdentifier) ?: run {
            logger.warn("Could not find lock")
            return
        }
        // This stops both a lock with no bridge and a bridge whose id is null.
        val bridge = lock.bridge?.id ?: run {
            logger.warn("Lock does not seem to be connected with a bridge")
            return
        }

        // The lock identifier passed on is the raw query value, not one read back from the stored
        // lock.
        deepLinkBundle.completionCallback = { context ->
            startBridgeSettings(lockIdentifier, bridge, context)
        }
    }

    override suspend fun handleDeepLink(deepLinkBundle: IDeepLinkBundle) {
        // firstOrNull yields null for an empty segment list, so "/" reaches the "no path" branch
        // rather than else.
        when (deepLinkBundle.uri.pathSegments?.firstOrNull()) {
            "bridge" -> handleBridgeLink(deepLinkBundle)
            null -> logger.warn("There is no path to follow.  Ignoring.")
            else -> {
                logger.warn(
                    "Cannot handle path: ${deepLinkBundle.uri.path}.  Ignoring."
                )
            }
        }
    }

}
