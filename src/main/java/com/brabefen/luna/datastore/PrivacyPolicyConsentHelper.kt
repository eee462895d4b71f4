/*
 * Stores the consent flag under a single key in a private shared preferences file.
 */
package com.brabefen.luna.datastore

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** Keeps whether the signed-in user has consented to the current privacy policy. */
@Singleton
class PrivacyPolicyConsentHelper @Inject constructor(@ApplicationContext context: Context) {

    private val prefs = context.getSharedPreferences("privacy_policy_consent", Context.MODE_PRIVATE)

    /**
     * apply() updates memory at once and writes to disk in the background, so the caller is not
     * blocked.
     */
    fun updatePrivacyPolicyConsent(consented: Boolean) {
        prefs.edit().putBoolean(KEY_CONSENTED, consented).apply()
    }

    private companion object {
        const val KEY_CONSENTED = "consented"
    }
}
