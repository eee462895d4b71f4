/*
 * Hosts the flow for linking a lock to an existing remote device and turns its outcomes into
 * activity results for the caller. onCreate sets Compose content whose navigation host receives
 * the Hilt view model and four callbacks: success returns RESULT_OK, back returns RESULT_CANCELED,
 * dismiss quits setup through SetupLockActivity, and help opens the support page without
 * finishing.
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
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.ui.common.ReSkinnedWebViewActivity
import com.brabefen.luna.ui.setup.chooseWifi.viewmodel.ChooseWifiOptionViewModel
import com.brabefen.luna.ui.setup.setupLock.SetupLockActivity
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint
class LockSetupWifiExistingRemoteDeviceActivity: ComponentActivity() {
    /**
     * Field-injected by Hilt; as a lateinit it must not be read before injection has run.
     */
    @Inject
    lateinit var brandedUrlCreator: BrandedUrlCreator

    internal fun cancelAndFinish() {
        setResult(Activity.RESULT_CANCELED, Intent().putExtra("ACTIVITY_REQUEST_CODE", 1))
        finish()
    }

    /**
     * Sends RESULT_QUIT_SETUP through SetupLockActivity rather than the plain RESULT_CANCELED that
     * cancelAndFinish returns.
     */
    internal fun finishWithCancel() {
        SetupLockActivity.sendResultCodeAndFinish(this, SetupLockActivity.RESULT_QUIT_SETUP)
    }

    internal fun openSupportPage() {
        // Builds the branded support address from the shared constant and opens it in the in-app
        // web view, leaving this activity open underneath.
        val url = brandedUrlCreator.getBrandedUri(Urls.SUPPORT).toString()
        startActivity(ReSkinnedWebViewActivity.createIntent(this, url))
    }

    internal fun finishWithSuccess() {
        setResult(Activity.RESULT_OK, Intent().putExtra("ACTIVITY_REQUEST_CODE", 1))
        finish()
    }

    private fun setupUI() {
        setContent {
            val chooseWifiOptionViewModel: ChooseWifiOptionViewModel = hiltViewModel()
            ConnectExistingRemoteDeviceNavHost(
                chooseWifiOptionViewModel,
                onSuccess = ::finishWithSuccess,
                onGetHelp = ::openSupportPage,
                onBackPressed = ::cancelAndFinish,
                onDismissSetup = ::finishWithCancel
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
         * lockId is nullable here and is put into the intent even when null, under the same key
         * the option screen uses.
         */
        fun createIntent(context: Context, lockId: String?): Intent {
            return Intent(context, LockSetupWifiExistingRemoteDeviceActivity::class.java).putExtra("com.brabefen.lock_extras_key", lockId)
        }
    }
}
