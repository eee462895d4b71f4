/*
 * Event mix-ins that add a fixed button_name attribute after the event's own default attributes.
 */
package com.brabefen.luna.analytics

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.registration.model.ButtonName

/** Events whose button attribute is the same on every page: back, continue and close. */
interface CommonCustomAttributeEvents {

    interface BackEvent : Event {
        override fun buildAttribute() {
            // The attributes that Event builds by default come first, then the button name.
            super.buildAttribute()
            putCustomAttribute(EventTrackingCustomizeAttributeKey.BUTTON_NAME to ButtonName.BACK.value)
        }
    }

    interface ContinueEvent : Event {
        override fun buildAttribute() {
            super.buildAttribute()
            putCustomAttribute(EventTrackingCustomizeAttributeKey.BUTTON_NAME to ButtonName.CONTINUE.value)
        }
    }

    /**
     * Adds nothing to Event.CloseEvent; it gives close events in this family a common type.
     */
    interface CloseEvent : Event.CloseEvent
}
