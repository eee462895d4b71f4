package com.brabefen.luna.ui.setup.common

import com.google.gson.JsonObject

// Logged for each pubnub message that passed the filter
suspend fun PubnubMatched(message: JsonObject) {
    // Logs only that a match happened, not the message content.
    DeviceOnlineHelper.logger.debug("got pubnub match")
}
