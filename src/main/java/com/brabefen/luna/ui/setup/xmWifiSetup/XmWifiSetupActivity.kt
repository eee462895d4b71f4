/*
 * Runs a Compose Wi-Fi setup flow for a lock. The serial number, lock id and from-setup flag come
 * from the launching Intent that createIntent builds, and the serial number and lock id go into an
 * assisted Hilt view model. onCreate updates tracking and device info, initializes the BLE
 * manager, then hands the nav host callbacks. Those callbacks finish the activity, sometimes
 * setting a result that carries the lock id, or open a help web page.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup

import androidx.activity.ComponentActivity
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.hilt.navigation.compose.hiltViewModel
import com.brabefen.luna.R
import com.brabefen.luna.analytics.setup.lock.LockSetupAnalytic
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.ui.common.ReSkinnedWebViewActivity
import com.brabefen.luna.ui.setup.xmWifiSetup.navigation.XmWifiSetupNavHost
import com.xm.ble.XMBleManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint
class XmWifiSetupActivity : ComponentActivity() {

    @Inject
    lateinit var brandedUrlCreator: BrandedUrlCreator

    /**
     * Lazy, so the intent is read only when onCreate first uses these values; a missing string
     * extra becomes "".
     */
    private val serialNumber by lazy { readSerialNumberExtra(this) }
    private val lockId by lazy { readLockIdExtra(this) }
    private val fromSetup by lazy { readFromSetupExtra(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The bundle is null only on a fresh launch, so recreation after rotation or process
        // restore does not raise the tracking flow id again.
        if (savedInstanceState == null) {
            Prefs.increaseFlowIdLockEventTracking()
        }
        LockSetupAnalytic.setDeviceInfo(serialNumber, null)
        // Runs before setContent, so the manager is set up before any composable is built.
        XMBleManager.getInstance().init(application)
        setContent {
            // The factory callback passes the serial number and lock id, which are "" if the
            // extras were missing.
            val xmWifiSetupViewModel =
                hiltViewModel<XmWifiSetupViewModel, XmWifiSetupViewModelFactory>(
                    creationCallback = { xmWifiSetupViewModelFactory ->
                        xmWifiSetupViewModelFactory.create(serialNumber, lockId)
                    }
                )
            XmWifiSetupNavHost(
                xmWifiSetupViewModel = xmWifiSetupViewModel,
                onNavigateHouseLock = {
                    if (fromSetup) {
                        // The custom code 10000 is set only when launched from setup; otherwise no
                        // result is set, so the caller sees RESULT_CANCELED.
                        setResult(
                            10000,
                            Intent().putExtra(LOCK_ID, lockId)
                        )
                    }
                    finish()
                },
                onCompleteWifiConfigure = {
                    setResult(Activity.RESULT_OK, Intent().putExtra(LOCK_ID, lockId))
                    finish()
                },
                useCompleteCallback = fromSetup,
                finishActivity = this::finish,
                onGetHelp = {
                    this.startActivity(
                        ReSkinnedWebViewActivity.createIntent(
                            context = this,
                            url = brandedUrlCreator.getBrandedUri(Urls.VS_LOCK_HANDBOOK).toString(),
                            title = getString(R.string.how_to_reset_vs_lock_web_view_title),
                            isHRLockHandbook = false
                        )
                    )
                }
            )
        }
    }

    companion object {
        /**
         * The same key is used for the launch extra and for the lock id put in both result
         * intents.
         */
        private const val LOCK_ID = "com.brabefen.lock_extras_key"
        private const val IS_FROM_SETUP_KEY = "XM:is_from_setup_key"
        private const val SERIAL_NUMBER_EXTRA = "XM:wifi-serial-number"
        const val XM_WIFI_REQUEST = 10001

        @JvmStatic
        fun createIntent(
            context: Context?,
            serialNumber: String?,
            lockId: String?,
            isFromSetup: Boolean
        ): Intent {
            // Null serial or lock id arguments are stored as null extras and read back as "".
            return Intent(context, XmWifiSetupActivity::class.java)
                .putExtra(SERIAL_NUMBER_EXTRA, serialNumber)
                .putExtra(LOCK_ID, lockId)
                .putExtra(IS_FROM_SETUP_KEY, isFromSetup)
        }

        private fun readSerialNumberExtra(activity: XmWifiSetupActivity): String {
            return activity.intent.getStringExtra(SERIAL_NUMBER_EXTRA) ?: ""
        }

        private fun readLockIdExtra(activity: XmWifiSetupActivity): String {
            return activity.intent.getStringExtra(LOCK_ID) ?: ""
        }

        /**
         * Defaults to false when the extra is absent, so the activity then behaves as if it was
         * not launched from setup.
         */
        private fun readFromSetupExtra(activity: XmWifiSetupActivity): Boolean {
            return activity.intent.getBooleanExtra(IS_FROM_SETUP_KEY, false)
        }
    }
}
