/*
 * Hosts the event trigger time screen. The Hilt view model and the screen's route are drawn inside
 * the app theme, and the lock id travels in the intent.
 */
package com.brabefen.luna.ui.settings.motion

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

/** How long a motion event keeps the lock's camera recording, for the lock the lock settings name. */
@AndroidEntryPoint
class EventTriggerTimeActivity : ComponentActivity() {

    private val viewModel: EventTriggerTimeViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MainTheme {
                // The background colour is passed down, and ::finish lets the route close the
                // activity on its own.
                EventTriggerTimeRoute(viewModel, MainTheme.colors.backgroundPrimary, ::finish)
            }
        }
    }

    companion object {
        /**
         * Callers go through this builder so that the lock id is always stored under the lock
         * extras key.
         */
        @JvmStatic
        fun createIntent(context: Context, lockId: String): Intent =
            Intent(context, EventTriggerTimeActivity::class.java).putExtra("com.brabefen.lock_extras_key", lockId)
    }
}
