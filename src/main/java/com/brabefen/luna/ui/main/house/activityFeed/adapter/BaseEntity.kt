package com.brabefen.luna.ui.main.house.activityFeed.adapter

import com.quabevan.network.model.Event

/** A row of the activity feed: a day's date heading, or one event under it. */
sealed class BaseEntity {

    /** The heading of a day; [timeStep] is the time of the event that started the day. */
    data class DateEntity(val title: String, val timeStep: Long) : BaseEntity()

    /** One event of the day titled [dataTitle]; the line to the next event shows while it is on the same day. */
    class EventEntity(
        val dataTitle: String,
        val eventData: Event.EventData?,
        var showConnectingLine: Boolean = false,
    ) : BaseEntity()
}
