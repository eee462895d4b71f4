/*
 * Exposes a function reference to the CompletePageDuration constructor for page duration tracking.
 */
package com.brabefen.luna.ui.common.universal.setup.entryCode

import com.brabefen.luna.analytics.setup.lock.entrycode.CeresCompletePageEvents.CompletePageDuration

object CompletePageDurationFactory {
    val instance = ::CompletePageDuration
}
