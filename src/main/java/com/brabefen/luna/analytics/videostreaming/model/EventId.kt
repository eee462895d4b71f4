/*
 * Lists the lock video screen's event ids. Each constant's value is its name in lowercase.
 * VideoStreamingAnalytic sends that value as the event's name and again as both the event-id and
 * event-name attributes, so changing a value renames the event everywhere it is reported.
 */
package com.brabefen.luna.analytics.videostreaming.model

/** Ids of the lock video screen's analytics events. */
enum class EventId(val value: String) {
    VIDEO_STREAMING_CLICK_LOCK("video_streaming_click_lock"),
    VIDEO_STREAMING_CLICK_MIC("video_streaming_click_mic"),
    VIDEO_STREAMING_CLICK_REPLY("video_streaming_click_reply"),
    VIDEO_STREAMING_CLICK_VOICE("video_streaming_click_voice"),
    VIDEO_STREAMING_LOCK_ACTION_BAR_LOCK("video_streaming_lock_action_bar_lock"),
    VIDEO_STREAMING_LOCK_ACTION_BAR_UNLOCK("video_streaming_lock_action_bar_unlock"),
    VIDEO_STREAMING_LOCK_CONNECTING_DURATION("video_streaming_lock_connecting_duration"),
    VIDEO_STREAMING_LOCK_OPERATION_FAILED("video_streaming_lock_operation_failed"),
    VIDEO_STREAMING_UNLOCK_OPERATION_FAILED("video_streaming_unlock_operation_failed"),
    VIDEO_STREAMING_QUICK_RESPONSE_CLICK_ITEM("video_streaming_quick_response_click_item"),
    VIDEO_STREAMING_QUICK_RESPONSE_FAILED_POPUP("video_streaming_quick_response_failed_popup"),
    VIDEO_STREAMING_QUICK_RESPONSE_LOADING("video_streaming_quick_response_loading"),
    VIDEO_STREAMING_VOICE_CLICK_ITEM("video_streaming_voice_click_item"),
}
