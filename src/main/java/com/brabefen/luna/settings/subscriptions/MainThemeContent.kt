package com.brabefen.luna.settings.subscriptions

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** The subscription screens of [activity]: its navigation host. */
@Composable
internal fun MainThemeContent(activity: VideoStreamingSubscriptionActivity) {
    remember(activity) { VideoStreamingNavHost(activity) }.Content()
}
