package com.brabefen.luna.ui.main.house

import android.content.Intent
import com.brabefen.luna.model.Lock

/** What the rows of the house's device settings list ask of the screen that hosts the list. */
interface SettingsTabInterface {

    /** Opens the settings screen [intent] names for the row tapped. */
    fun startActivityFromAdapter(intent: Intent)

    /** Opens the video subscription of [lock]; [showBadge] tells whether its reminder badge was showing. */
    fun clickVideoStreamingLockSubscription(lock: Lock, showBadge: Boolean)
}
