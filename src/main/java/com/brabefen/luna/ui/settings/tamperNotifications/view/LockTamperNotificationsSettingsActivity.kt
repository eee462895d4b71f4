/*
 * Shows the lock's tamper notification settings in Compose under the app theme, and builds the
 * intent that opens it for one lock.
 */
package com.brabefen.luna.ui.settings.tamperNotifications.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

/** The lock's tamper notification settings, for the lock the intent names. */
@AndroidEntryPoint
class LockTamperNotificationsSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MainTheme {
                LockTamperNotificationsSettingsScreen(onBackPressed = ::finish)
            }
        }
    }

    companion object {
        /**
         * The key of the lock id extra; the view model reads the id back from its saved state
         * under this same key, so the two must stay alike.
         */
        private const val LOCK_ID_KEY = "com.brabefen.lock_extras_key"

        @JvmStatic
        fun createIntent(context: Context, lockId: String): Intent =
            Intent(context, LockTamperNotificationsSettingsActivity::class.java).putExtra(LOCK_ID_KEY, lockId)
    }
}
