/*
 * Models one activity feed event as a sealed hierarchy: the base declares nullable properties that
 * default to null, and EventData supplies them through its constructor. StoryData only wraps a
 * list of other events. The id, icon, user, title and timestamp fields are set after construction.
 * Nested helpers turn raw strings into Reason and EventAction values, and unknown input gets a
 * fallback.
 */
package com.quabevan.network.model

import android.text.Spanned
import androidx.core.text.HtmlCompat

sealed class Event {
    /**
     * Only EventData overrides these members, so a StoryData reports null for every one of them.
     */
    open var action: String? = null
    open val attachment: String? = null
    open val attachmentWidth: Int? = null
    open val attachmentHeight: Int? = null
    open val deviceID: String? = null
    open val deviceType: String? = null
    open val reason: Reason? = null
    open val otherReasonIcons: List<String>? = null
    open val remoteDeviceType: String? = null
    open val videoInfo: EventVideoInfo? = null
    open val nest: Nest? = null
    open val eventDoorbell: EventDoorbell? = null
    open val thumbUrl: String? = null

    /**
     * These fields are outside both primary constructors, so data-class equals, hashCode and copy
     * ignore them.
     */
    var id: String? = null
    var icon: String? = null
    var user: EventUser? = null
    var title: String? = null
    var timestamp: Long? = null

    @Deprecated("Used for Activity Feed V3 implementation; "
            + "this will always be null when targeting version 4")
    var storyID: String? = null

    @Deprecated("Used for Activity Feed V3 implementation; "
            + "this will always be null when targeting version 4")
    var eventType: String? = null

    /**
     * The title is parsed again on every read. For example, "<b>Door</b>" yields a Spanned showing
     * Door in bold, and a null title yields null.
     */
    val prettyTitle: Spanned?
        get() = title?.let {
            HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY)
        }

    @Deprecated("As part of the scrapped Activity Feed V3, this is no longer a thing.  "
            + "Activity Feed V4 has no notions of Stories and thus is no longer needed.")
    data class StoryData(
        var events: List<Event>
    ) : Event()

    data class EventData(
        override var action: String?,
        override val deviceID: String?,
        override val deviceType: String?,
        override val attachment: String?,
        override val attachmentWidth: Int?,
        override val attachmentHeight: Int?,
        override val eventDoorbell: EventDoorbell?,
        override val nest: Nest?,
        override val reason: Reason?,
        override val otherReasonIcons: List<String>?,
        override val remoteDeviceType: String?,
        override val videoInfo: EventVideoInfo?,
        override val thumbUrl: String?
    ) : Event()



    @Suppress("EnumEntryName")
    enum class Reason {
        MOTION,
        PACKAGE,
        HUMAN,
        PET,
        VEHICLE,
        ONDEMAND,
        INTERNAL_INTEGRATION;

        companion object {
            /**
             * Only exact upper-case names match, so "motion", any other string or null returns
             * null instead of throwing.
             */
            fun from(value: String?): Reason? = when (value) {
                "MOTION" -> MOTION
                "ONDEMAND" -> ONDEMAND
                "PACKAGE" -> PACKAGE
                "PET" -> PET
                "HUMAN" -> HUMAN
                "VEHICLE" -> VEHICLE
                "INTERNAL_INTEGRATION" -> INTERNAL_INTEGRATION
                else -> null
            }
        }
    }

    companion object {
        /**
         * Searches every entry by key, and a null or unmatched key such as "foo" yields UNKNOWN,
         * so the result is never null.
         */
        fun getByKey(key: String?): EventAction =
            EventAction.values().find { it.key == key }
                ?: EventAction.UNKNOWN
    }
}
