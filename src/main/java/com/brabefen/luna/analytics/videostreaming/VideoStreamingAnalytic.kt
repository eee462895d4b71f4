/*
 * Builds lock video screen events as LunaEventV2 instances and logs them. Each event reads the
 * device info last given to logSetDeviceInfo; until one is set, the serial number and device name
 * go out as empty strings. A duration comes from a start call followed by a duration call with the
 * same page and event id. The start time waits in a synchronized map until the duration call
 * removes it.
 */
package com.brabefen.luna.analytics.videostreaming

import android.os.SystemClock
import com.brabefen.luna.analytics.LunaEventV2
import com.brabefen.luna.analytics.constants.EventTrackingAttributeKey
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.videostreaming.model.EventId
import com.brabefen.luna.analytics.videostreaming.model.VideoStreamingPageTracking

/**
 * Logs the lock video screen's events, each with the lock last set by [logSetDeviceInfo]. A page
 * duration is measured from its [logVideoStreamingPageStart] and logged once.
 */
object VideoStreamingAnalytic {

    private const val SCENARIO = "video_streaming"

    /**
     * Volatile, so a value set on one thread is seen by events built on another; nothing clears
     * it, so it stays until the next set.
     */
    @Volatile
    private var deviceInfo: LogLockDeviceInfo? = null

    /**
     * A second start for the same page and event overwrites the earlier time, so the duration
     * counts from the latest start.
     */
    private val pageStarts = mutableMapOf<Pair<VideoStreamingPageTracking, EventId>, Long>()

    fun logSetDeviceInfo(info: LogLockDeviceInfo) {
        deviceInfo = info
    }

    fun logVideoStreamingPageStart(onPage: VideoStreamingPageTracking, onEvent: EventId) {
        // elapsedRealtime is monotonic and keeps counting during deep sleep, so changes to the
        // wall clock do not skew the duration.
        synchronized(pageStarts) { pageStarts[onPage to onEvent] = SystemClock.elapsedRealtime() }
    }

    /** Logs the time since the page's start with [isSuccess]; nothing when no start is pending. */
    fun logVideoStreamingPageDuration(onPage: VideoStreamingPageTracking, onEvent: EventId, isSuccess: Boolean) {
        // Removing the entry makes each start log at most once, because a repeated duration call
        // finds nothing and returns. For example, a start at 10 000 ms and a duration call at 12
        // 500 ms log 2 500.
        val start = synchronized(pageStarts) { pageStarts.remove(onPage to onEvent) } ?: return
        event(onPage, onEvent)
            .putCustomAttribute(EventTrackingCustomizeAttributeKey.DURATION.value, SystemClock.elapsedRealtime() - start)
            .putSuccess(isSuccess)
            .logThis()
    }

    fun logEventButtonClicked(
        onEvent: EventId,
        errorMessage: String? = null,
        isTalking: Boolean? = null,
        quickReplyMessage: String? = null,
        pitchMessage: String? = null,
    ) {
        // Always logged on the video streaming page; the null arguments are filtered out, so only
        // the attributes the caller gave are sent.
        event(VideoStreamingPageTracking.VIDEO_STREAMING_PAGE, onEvent)
            .putCustomAttributes(
                mapOf(
                    "error_message" to errorMessage,
                    "is_talking" to isTalking,
                    "quick_reply_message" to quickReplyMessage,
                    "pitch_message" to pitchMessage,
                ).filterValues { it != null }
            )
            .logThis()
    }

    private fun event(page: VideoStreamingPageTracking, eventId: EventId): LunaEventV2 {
        // Read once into a local, so the serial number and the name come from the same snapshot
        // even if another thread replaces it.
        val device = deviceInfo
        return LunaEventV2(eventId.value)
            .putCustomAttribute(EventTrackingAttributeKey.EVENT_ID_KEY.value, eventId.value)
            .putCustomAttribute(EventTrackingAttributeKey.EVENT_NAME_KEY.value, eventId.value)
            .putCustomAttribute(EventTrackingAttributeKey.PAGE_ID_KEY.value, page.pageId)
            .putCustomAttribute(EventTrackingAttributeKey.PAGE_NAME_KEY.value, page.pageName)
            .putCustomAttribute(EventTrackingAttributeKey.SCENARIO_KEY.value, SCENARIO)
            .putCustomAttribute(EventTrackingCustomizeAttributeKey.SERIAL_NUMBER.value, device?.deviceId ?: "")
            .putCustomAttribute(EventTrackingCustomizeAttributeKey.DEVICE_NAME.value, device?.deviceName ?: "")
    }
}
