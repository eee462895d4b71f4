package com.brabefen.luna.system

import android.content.Context

/** Starts the app's services the way the user's privacy consent allows. */
interface PrivacyConsentInitiatorDelegate {
    fun initWithPrivacyConsent(context: Context)

    fun initWithoutPrivacyConsent(context: Context)
}
