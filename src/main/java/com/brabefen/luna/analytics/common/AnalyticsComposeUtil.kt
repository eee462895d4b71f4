package com.brabefen.luna.analytics.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import com.brabefen.luna.analytics.LunaEventV3
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.ui.common.DisposableEffectWithLifecycle
import com.brabefen.luna.utils.BrabeFenUtilsKt

/**
 * Compose helper that tracks page analytics for a screen.
 *
 * @param trackEventOnResume Event that should be fired when the page becomes visible.
 * @param trackDurationEventOnStop Factory that receives the measured duration (seconds)
 *        and returns the Event.DurationEvent to log when the page leaves / app backgrounds.
 * @param loggerFactory Provides the actual logger (i.e. LunaEventV3).
 * @param customAttributes Custom attributes that will be appended to the duration event.
 * @param durationPrecision Precision used when computing the duration in seconds.
 * @param resetKey Key passed to the lifecycle effect.
 */
@Composable
fun TrackPage(
    trackEventOnResume: Event? = null,
    trackDurationEventOnStop: ((Double) -> Event.DurationEvent)? = null,
    loggerFactory: (Event) -> EventLogger = { LunaEventV3(it) },
    customAttributes: Map<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
    durationPrecision: Int = 2,
    resetKey: Any? = Unit,
    content: @Composable () -> Unit,
) {
    // rememberSaveable keeps the start time and the tracked flag across configuration changes, so
    // a rotation neither restarts the duration nor logs the resume event again.
    val pageStartedAt = rememberSaveable { mutableLongStateOf(System.currentTimeMillis()) }
    val hasTracked = rememberSaveable { mutableStateOf(false) }

    val onPageStartOrResume = remember(trackEventOnResume, hasTracked, pageStartedAt, loggerFactory) {
        {
            // onStart and onResume both call this when the page appears; the flag lets only the
            // first log and reset the start time.
            if (!hasTracked.value) {
                hasTracked.value = true
                pageStartedAt.longValue = System.currentTimeMillis()
                trackEventOnResume?.also { event -> loggerFactory(event).logThis() }
            }
        }
    }

    val onPauseOrStop = remember(
        trackDurationEventOnStop,
        hasTracked,
        loggerFactory,
        durationPrecision,
        pageStartedAt,
        customAttributes
    ) {
        {
            // Stop and every other lifecycle event call this; only the first call after a start
            // logs a duration, and later calls do nothing until the page starts again.
            if (hasTracked.value) {
                if (trackDurationEventOnStop != null) {
                    val durationEvent =
                        trackDurationEventOnStop(
                            BrabeFenUtilsKt.getDurationInSecond(
                                pageStartedAt.longValue,
                                System.currentTimeMillis(),
                                durationPrecision
                            )
                        )

                    durationEvent.putCustomAttributes(customAttributes)
                    loggerFactory(durationEvent).logThis()
                }
                // Cleared even when no duration event is configured, so the next start logs the
                // resume event again.
                hasTracked.value = false
            }
        }
    }

    DisposableEffectWithLifecycle(
        key2 = resetKey,
        onStart = { onPageStartOrResume.invoke() },
        onResume = { onPageStartOrResume.invoke() },
        onStop = { onPauseOrStop.invoke() },
        onOnLifecycleEvent = { _, _ -> onPauseOrStop.invoke() }
    )
    content()
}
