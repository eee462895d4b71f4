/*
 * Defines the analytics event contract and mixin sub-interfaces that each override buildAttribute,
 * call super first and then add one custom attribute through CustomAttributeProvider. Calling
 * buildAttribute on an event runs its chain of overrides, which ends at the empty base method.
 */
package com.brabefen.luna.analytics.common

import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.registration.model.ButtonName
import com.brabefen.luna.analytics.setupDevicesEvent.model.StatusLoading

/**
 * Base analytics event. Each sub-interface adds its own custom attributes
 * when [buildAttribute] is called.
 */
interface Event : CustomAttributeProvider {

    val page: Page?
    val scenario: Scenario?
        get() = page?.scenario
    val id: String
    val name: String
    /**
     * The empty default lets every sub-interface call super safely.
     */
    fun buildAttribute() {}

    interface PageViewEvent : Event {
        val description: String?
        override fun buildAttribute() {
            super.buildAttribute()
            // A null or blank description adds no attribute, so an empty DESCRIPTION_TEXT is never
            // sent.
            description?.takeIf { it.isNotBlank() }?.let {
                putCustomAttribute(EventTrackingCustomizeAttributeKey.DESCRIPTION_TEXT to (description ?: ""))
            }
        }
    }

    interface DurationEvent : Event {
        val duration: Double
        override fun buildAttribute() {
            super.buildAttribute()
            putCustomAttribute(EventTrackingCustomizeAttributeKey.DURATION to duration)
        }
    }

    interface ClickEvent : Event {
        val button: String?
        override fun buildAttribute() {
            super.buildAttribute()
            // A null or blank button name is skipped in the same way as a blank description.
            button?.takeIf { it.isNotBlank() }?.let {
                putCustomAttribute(EventTrackingCustomizeAttributeKey.BUTTON_NAME to (button ?: ""))
            }
        }
    }

    interface CloseEvent : Event {
        override fun buildAttribute() {
            super.buildAttribute()
            // A close event records the fixed PRESS_X button name rather than a caller-supplied
            // one.
            putCustomAttribute(EventTrackingCustomizeAttributeKey.BUTTON_NAME to ButtonName.PRESS_X.value)
        }
    }

    interface LoadingEvent : Event {
        val loadingState: StatusLoading
        override fun buildAttribute() {
            super.buildAttribute()
            putCustomAttribute(EventTrackingCustomizeAttributeKey.LOADING_STATE to loadingState.value)
        }
    }

    interface StatusEvent<T : Any> : Event {
        val status: T
        override fun buildAttribute() {
            super.buildAttribute()
            // The status is stored as the raw value of T, not converted to a string here.
            putCustomAttribute(EventTrackingCustomizeAttributeKey.STATUS to status)
        }
    }
}
