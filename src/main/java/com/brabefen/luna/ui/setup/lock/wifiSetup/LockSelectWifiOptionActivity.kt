/*
 * Shows the Wi-Fi option screen for a lock and reports the chosen path back to the caller as an
 * activity result code, without starting the next step itself. onCreate builds the Compose screen,
 * which gets its view model from Hilt and routes back, close and option taps to methods here.
 */
package com.brabefen.luna.ui.setup.lock.wifiSetup

import androidx.activity.ComponentActivity
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.hilt.navigation.compose.hiltViewModel
import com.brabefen.luna.ui.setup.chooseWifi.viewmodel.ChooseWifiOptionViewModel
import com.brabefen.luna.ui.setup.setupLock.SetupLockActivity
import dagger.hilt.android.AndroidEntryPoint

/**
 * This option page is an option to wifi set up.
 * This page is for locks.
 */
@AndroidEntryPoint
class LockSelectWifiOptionActivity : ComponentActivity() {

    /**
     * Back path: returns RESULT_CANCELED with the same request-code extra that option picks carry.
     */
    fun cancelAndFinish() {
        setResult(Activity.RESULT_CANCELED, Intent().putExtra("ACTIVITY_REQUEST_CODE", 1))
        finish()
    }

    /**
     * Close passes RESULT_QUIT_SETUP to SetupLockActivity.sendResultCodeAndFinish, while back
     * returns plain RESULT_CANCELED from this screen.
     */
    internal fun finishWithCancel() {
        // Close does not set a result here; SetupLockActivity handles the quit code and finishing.
        SetupLockActivity.sendResultCodeAndFinish(this, SetupLockActivity.RESULT_QUIT_SETUP)
    }

    fun onOptionSelected(selectedOption: SetupWifiOption) {
        val result = Intent().putExtra("ACTIVITY_REQUEST_CODE", 1)
        // Each option maps to one companion code, for example CONNECT_EXISTING_REMOTE_DEVICE sets
        // 2003, and the screen then finishes with that result.
        when (selectedOption) {
            SetupWifiOption.USE_BUILT_IN_WIFI -> setResult(SETUP_INTEGRATED_WIFI, result)
            SetupWifiOption.SETUP_NEW_BRIDGE -> setResult(START_NEW_BRIDGE_SETUP, result)
            SetupWifiOption.CONNECT_EXISTING_REMOTE_DEVICE -> setResult(START_EXISTING_REMOTE_DEVICE_SETUP, result)
        }
        finish()
    }

    private fun setupUI() {
        setContent {
            val chooseWifiOptionViewModel: ChooseWifiOptionViewModel = hiltViewModel()
            SetupWifiOptionsScreen(
                viewModel = chooseWifiOptionViewModel,
                backClick = ::cancelAndFinish,
                onClose = ::finishWithCancel,
                optionClick = ::onOptionSelected
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setupUI()
    }

    companion object {
        /**
         * These codes are distinct from RESULT_OK (-1), RESULT_CANCELED (0) and RESULT_QUIT_SETUP (-10).
         */
        internal const val SETUP_INTEGRATED_WIFI = 2001
        internal const val START_NEW_BRIDGE_SETUP = 2002
        internal const val START_EXISTING_REMOTE_DEVICE_SETUP = 2003

        /**
         * Stores the lock id under the shared lock-extras key; context may be null here, unlike
         * the existing-device factory.
         */
        fun createIntent(context: Context?, lockId: String): Intent =
            Intent(context, LockSelectWifiOptionActivity::class.java).putExtra(
                "com.brabefen.lock_extras_key",
                lockId
            )
    }
}
