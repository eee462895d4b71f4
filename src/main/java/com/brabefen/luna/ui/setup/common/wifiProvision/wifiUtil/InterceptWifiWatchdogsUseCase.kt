package com.brabefen.luna.ui.setup.common.wifiProvision.wifiUtil

import android.content.ContentResolver
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.provider.Settings.Global
import android.provider.Settings.NameValueTable
import android.provider.Settings.Secure
import android.view.View
import androidx.fragment.app.Fragment
import com.brabefen.luna.R
import com.brabefen.luna.wifi.setup.model.ConnectedDeviceType
import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.StackingBehavior
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.slf4j.LoggerFactory

class InterceptWifiWatchdogsUseCase {
    companion object {
        val logger = LoggerFactory.getLogger(InterceptWifiWatchdogsUseCase::class.java.simpleName)
    }

    /**
     * Certain wifi settings would cause a device to prompt an extra dialog /
     * display a disconnection message.
     * <br></br>
     * This method asks user to disable these settings before we go without this warning.
     * Will suspend coroutine until user handles wifi watchdogs or declines to continue
     * w/o handling them.
     *
     * @param negativeText - optional text for negative button of the dialog.
     * @param onNegative   - will be invoked when user declined to handle watchdogs.
     * Nothing will be done otherwise.
     */
    suspend operator fun invoke(
        fragment: Fragment,
        device: ConnectedDevice,
        negativeText: String = fragment.getString(R.string.iDeclineWatchdogs),
        onNegative: () -> Unit = ::doNothing,
    ) {
        // Credentials go over BLE here, so Wi-Fi watchdogs cannot interrupt and no dialog is
        // shown.
        if (device is ConnectedDevice.BleLocalWifiRemote) {
            // if this is ble local bridge - we will send wifi data through ble
            logger.debug("No need to intercept wifi watchdogs, we will send Wi-Fi data through BLE.")
            return
        }

        val context = fragment.requireActivity()
        val contentResolver = context.contentResolver
        val smartNetworkIntentSwitch = readSettingsField(
            Secure::class.java,
            "WIFI_WATCHDOG_POOR_NETWORK_TEST_ENABLED",
            "wifi_watchdog_poor_network_test_enabled"
        )
        val manufacturer = Build.MANUFACTURER
        val samsung = manufacturer.trim().equals("Samsung", ignoreCase = true)
        // Only Samsung devices are checked for this switch. A missing setting reads as -2, so only
        // a stored value above zero counts as enabled.
        val smartNetworkSwitchEnabled = samsung && 0 < Secure.getInt(
            contentResolver,
            smartNetworkIntentSwitch, -2
        )
        val networkScorer = readSettingsField(
            Global::class.java,
            "NETWORK_SCORER_APP",
            "network_scorer_app"
        )
        // Any stored value means a network scorer app is set.
        val googleServicesInterceptorSwitchEnabled =
            Global.getString(contentResolver, networkScorer) != null

        if (!smartNetworkSwitchEnabled && !googleServicesInterceptorSwitchEnabled) {
            logger.debug("No need to intercept wifi watchdogs, system do no enabled such feature.")
            // do not worry - nobody will interrupt us
            return
        }

        val intent: Intent
        val uri: Uri
        val interceptorName: String
        // When both are enabled, the Samsung switch wins and the scorer is not mentioned.
        if (smartNetworkSwitchEnabled) {
            logger.debug("smart network switch is enabled!")
            interceptorName = fragment.resources.getString(R.string.interceptor_name_smartNetworkSwitch)
            intent = Intent().setAction(Settings.ACTION_WIFI_SETTINGS)
            uri = Secure.getUriFor(smartNetworkIntentSwitch)
        } else {
            logger.debug("Google Connectivity Services is enabled!")
            interceptorName = fragment.resources.getString(R.string.interceptor_name_googleConnectivityService)
            val GOOGLE_CONNECTIVITY_SERVICES =
                "com.google.android.apps.gcs.action.NETWORKING_SETTINGS"
            intent = Intent().setAction(GOOGLE_CONNECTIVITY_SERVICES)
            uri = Global.getUriFor(networkScorer)
        }

        // Only VENUS has a tip. Every other type puts an empty tip into the message.
        val interceptorsTip =
            when (device.type) {
                ConnectedDeviceType.VENUS -> fragment.getString(R.string.interceptors_tip_venus)
                else -> {
                    logger.error("Should not happen. Lock's build-in bridge will send Wi-Fi info through BLE.")
                    ""
                }
            }

        val message = fragment.getString(R.string.interceptedWatchdogs_msg, interceptorName, interceptorsTip)
        // The dialog is not cancelable, so it stays until the negative button is pressed or the
        // setting changes.
        val dialog = MaterialDialog.Builder(context)
            .cancelable(false)
            .title(fragment.getString(R.string.interceptedWatchdogs_title, interceptorName))
            .content(message)
            .positiveText(R.string.button_ok)
            .autoDismiss(false)
            .onPositive { dialog: MaterialDialog?, action: DialogAction? ->
                startActivitySafely(fragment, intent, dialog, action)
            }
            .negativeText(negativeText)
            .stackingBehavior(StackingBehavior.ADAPTIVE)
            .build()

        // The coroutine resumes when the watched setting changes or the negative button is
        // pressed. Cancellation unregisters the observer and dismisses the dialog.
        suspendCancellableCoroutine<Unit> { continuation ->
            val negativeButton = dialog.getActionButton(DialogAction.NEGATIVE)
            val contentObserver: ContentObserver = object : ContentObserver(null) {
                override
                fun onChange(selfChange: Boolean, thatUri: Uri?) {
                    // Only a change to the exact setting chosen above counts. Other notifications,
                    // including those for descendants of that URI, are ignored.
                    if (thatUri == uri) {
                        // user fixed the issue
                        dialog.dismiss()
                        // Unregistering before resuming keeps a later change of the same setting
                        // from resuming the continuation a second time, which would throw.
                        contentResolver.unregisterContentObserver(this)
                        continuation.resume(Unit)
                    }
                }
            }
            contentResolver.registerContentObserver(uri, true, contentObserver)
            // Setting a click listener replaces the one already on the button, so a negative click
            // runs only this listener.
            negativeButton.setOnClickListener(NegativeClickListener {
                dialog.dismiss()
                contentResolver.unregisterContentObserver(contentObserver)
                onNegative()
                if (continuation.isActive) continuation.resume(Unit)
            })
            val unregisterObserverHandler = UnregisterObserverHandler(contentResolver, contentObserver)
            continuation.invokeOnCancellation {
                unregisterObserverHandler.invoke(it)
                dialog.dismiss()
            }
            dialog.show()
        }
    }

    private class NegativeClickListener(private val onNegative: () -> Unit) :
        View.OnClickListener {
        override
        fun onClick(v: View) {
            onNegative()
        }
    }

    /**
     * Reads the platform constant by reflection so the system's own key is used. If the field is
     * absent or unreadable, the literal key is returned instead, so this never throws.
     */
    private fun readSettingsField(
        targetClass: Class<out NameValueTable?>, fieldName: String,
        backupFieldValue: String
    ): String {
        var fieldValue = backupFieldValue
        try {
            val field = targetClass.getDeclaredField(fieldName)
            field.setAccessible(true)
            fieldValue = field[null] as String
        } catch (e: Exception) {
            logger.warn("Wasn't able to access field {}", e.message)
        }
        return fieldValue
    }

    private class UnregisterObserverHandler(private val resolver: ContentResolver, private val observer: ContentObserver) :
        (Throwable?) -> Unit {
        override fun invoke(cause: Throwable?) {
            resolver.unregisterContentObserver(observer)
        }
    }
}

private fun doNothing() {}

/**
 * Falls back to the general settings screen when the target screen cannot be started, for example
 * when no app handles the action. The isAdded check avoids starting from a detached fragment,
 * which throws.
 */
private fun startActivitySafely(
    fragment: Fragment,
    intent: Intent,
    dialog: MaterialDialog?,
    action: DialogAction?
) {
    try {
        fragment.startActivity(intent)
    } catch (e: Exception) {
        InterceptWifiWatchdogsUseCase.logger.error("Error starting " + intent, e)
        if (fragment.isAdded()) {
            fragment.startActivity(Intent().setAction(Settings.ACTION_SETTINGS))
        }
    }
}
