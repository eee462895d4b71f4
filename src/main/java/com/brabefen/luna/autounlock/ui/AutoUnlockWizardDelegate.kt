package com.brabefen.luna.autounlock.ui

import android.app.Activity

/** Lets the Auto-Unlock wizard ask for the location settings that Auto-Unlock needs. */
interface AutoUnlockWizardDelegate {
    fun requestLocationService(activity: Activity, resolvableRequestCode: Int, onComplete: () -> Unit)
}
