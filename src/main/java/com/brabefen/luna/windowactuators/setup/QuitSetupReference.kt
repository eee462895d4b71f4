/*
 * Wraps the activity's quit-setup call as a no-argument function, usable as a plain callback.
 */
package com.brabefen.luna.windowactuators.setup

class QuitSetupReference(private val activity: WindowActuatorSetupHubActivity) : () -> Unit {
    fun invokeOnQuitSetup() {
        activity.onQuitSetup()
    }
    
    override fun invoke() {
        invokeOnQuitSetup()
    }
}
