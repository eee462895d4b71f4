/*
 * Hosts the pulse length screen. The intent carries the lock id, the Hilt view model loads that
 * lock, and the Compose screen shows and edits the lengths.
 */
package com.brabefen.luna.ui.settings.pulselength

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.brabefen.luna.ui.settings.pulselength.view.PulseLengthAdjustmentScreen
import com.brabefen.luna.ui.settings.pulselength.viewmodel.PulseLengthAdjustmentViewModel
import dagger.hilt.android.AndroidEntryPoint

/** The pulse length of the relays of the lock the intent names (a relay module's lock). */
@AndroidEntryPoint
class PulseLengthAdjustmentActivity : AppCompatActivity() {

    /**
     * The view model reads the lock id from its SavedStateHandle, which for an activity starts out
     * holding the intent's extras.
     */
    internal val viewModel: PulseLengthAdjustmentViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The screen gets ::finish so it can close the activity itself.
            PulseLengthAdjustmentScreen(viewModel = viewModel, onFinishActivity = ::finish)
        }
    }

    companion object {
        /**
         * Must equal the LOCK_ID_KEY the view model reads; otherwise the view model finds no lock
         * and save and reset do nothing.
         */
        private const val LOCK_ID_KEY = "com.brabefen.lock_extras_key"

        @JvmStatic
        fun createIntent(context: Context, lockId: String): Intent =
            Intent(context, PulseLengthAdjustmentActivity::class.java).putExtra(LOCK_ID_KEY, lockId)
    }
}
