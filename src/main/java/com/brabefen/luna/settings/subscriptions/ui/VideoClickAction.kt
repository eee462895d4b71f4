/*
 * Binds one CloudStorageEvent to a click handler and passes its uri and videoExpiredAt as the
 * expiresAt argument.
 */
package com.brabefen.luna.settings.subscriptions.ui

import com.brabefen.luna.model.subscription.CloudStorageEvent

internal class VideoClickAction(
    private val onClick: (videoUri: String, expiresAt: Long) -> Unit,
    private val event: CloudStorageEvent
) : () -> Unit {
    override fun invoke() {
        onClick(event.uri, event.videoExpiredAt)
    }
}
