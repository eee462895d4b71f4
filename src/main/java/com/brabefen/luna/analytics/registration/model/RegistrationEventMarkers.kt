package com.brabefen.luna.analytics.registration.model

import com.brabefen.luna.analytics.common.Event

/** Marks a skip click, so code can match skip clicks by type. */
interface SkipEvent : Event

/** Marks a submit click, so code can match submit clicks by type. */
interface SubmitEvent : Event

/** A dismiss of a message or popup: logged as the close button, like [Event.CloseEvent]. */
interface CloseEvent : Event.CloseEvent
