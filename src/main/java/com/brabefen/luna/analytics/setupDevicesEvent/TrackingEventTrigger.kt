/*
 * Sealed hierarchy of trigger kinds, so a `when` over them can cover every case without else.
 */
package com.brabefen.luna.analytics.setupDevicesEvent

sealed class TrackingEventTrigger {

    /**
     * Not a data class, so PageView and ButtonClick instances compare by identity.
     */
    class PageView(
        val descriptionText: String? = null
    ) : TrackingEventTrigger()

    data object PageExit : TrackingEventTrigger()

    class ButtonClick(
        val trackingEventButton: TrackingEventButton
    ) : TrackingEventTrigger()

}
