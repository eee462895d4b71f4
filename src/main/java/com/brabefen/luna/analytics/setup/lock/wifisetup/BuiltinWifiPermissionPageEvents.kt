/*
 * Builds the analytics events for the built-in Wi-Fi permission setup page: a page view, its
 * duration, and continue, enter-manually, back and quit clicks. Each event ties itself to
 * DeviceSetupPages.BuiltinWifiPermissionPage by default and mixes in an Event sub-interface that
 * decides which payload it carries. Ids run consecutively from 200000434 to 200000439.
 */
package com.brabefen.luna.analytics.setup.lock.wifisetup

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Scenario
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

/**
 * Data class subclasses get a fresh customAttr map per instance, while the two data objects keep
 * one map each for their whole lifetime.
 */
sealed class BuiltinWifiPermissionPageEvents(
    override val id: String,
    override val name: String,
    override val page: DeviceSetupPages = DeviceSetupPages.BuiltinWifiPermissionPage,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
) : Event {

    data class PageView(override val description: String?) :
        BuiltinWifiPermissionPageEvents(
            id = "200000434",
            name = "builtinWiFiPermissionPage"
        ),
        Event.PageViewEvent

    data class PageDuration(override val duration: Double) :
        BuiltinWifiPermissionPageEvents(
            id = "200000435",
            name = "builtinWiFiPermissionPageDuration"
        ),
        Event.DurationEvent

    data class ContinueClick(override val button: String?) :
        BuiltinWifiPermissionPageEvents(
            id = "200000436",
            name = "builtinWiFiPermissionContinueClick"
        ),
        Event.ClickEvent

    data class ManuallyClick(override val button: String?) :
        BuiltinWifiPermissionPageEvents(
            id = "200000437",
            name = "builtinWiFiPermissionEnterManuallyClick"
        ),
        Event.ClickEvent

    /**
     * Back and quit clicks carry no payload, so they are singletons with button fixed to null.
     */
    data object BackClick :
        BuiltinWifiPermissionPageEvents(
            id = "200000438",
            name = "builtinWiFiPermissionBackClick"
        ),
        Event.ClickEvent {
        override val button: String? = null
    }

    data object QuitClick :
        BuiltinWifiPermissionPageEvents(
            id = "200000439",
            name = "builtinWiFiPermissionQuitClick"
        ),
        Event.ClickEvent {
        override val button: String? = null
    }
}
