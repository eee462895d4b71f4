package com.brabefen.luna.system.videostream

/**
 * A camera's live-video connection as the dashboard holds it while the camera is shown: it asks the
 * connection to keep (or stop keeping) its signalling channel up, so a live view opens at once.
 */
interface DoorbellStreamController {
    fun setKeepKvsConnected(keepKvsConnected: Boolean)
}
