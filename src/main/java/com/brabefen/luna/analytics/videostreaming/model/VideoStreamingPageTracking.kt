package com.brabefen.luna.analytics.videostreaming.model

/** The pages of the lock video screen in analytics events. */
enum class VideoStreamingPageTracking(val pageId: String, val pageName: String) {
    VIDEO_STREAMING_PAGE("video_streaming_page", "video_streaming_page"),
}
