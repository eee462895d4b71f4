/*
 * Runs a test screen for one device of an alarm hub. The hub, device id, type and options come in
 * as intent extras written by createIntent and are read lazily. The Compose nav host takes its
 * state from a view model that a Hilt factory builds from the hub, device id and type. The nav
 * host calls back into the activity to finish setup, to exit after the test or to open CMS
 * content. Each way out may show the subscription page before the activity closes.
 */
package com.brabefen.luna.alarms.device_test

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brabefen.luna.alarms.AlarmCmsContent.AlarmCmsLauncher
import com.brabefen.luna.alarms.AlarmCmsContent.CmsType
import com.brabefen.luna.alarms.hub_setup.SubscriptionsEventBus
import com.brabefen.luna.alarms.model.AlarmDeviceVolume
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.ota.AlarmFirmwareUpdateActivity
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.ui.premium.PremiumWebviewActivity
import com.brabefen.luna.ui.setup.SetupDeviceUtils
import com.brabefen.luna.utils.isNetworkConnected
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class AlarmDeviceTestActivity : AppCompatActivity() {

    /**
     * This is read on first use. A missing extra throws IllegalStateException, so a caller must
     * always supply a hub. API 33 and later use the typed overload, and older versions use the
     * untyped one.
     */
    private val alarmHub by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(ALARM_EXTRA_KEY, AlarmHub::class.java)
        } else {
            intent.getParcelableExtra<AlarmHub>(ALARM_EXTRA_KEY)
        } ?: error("no alarm provided")
    }

    private val deviceId by lazy {
        intent.getStringExtra(DEVICE_ID_KEY) ?: error("no deviceId provided")
    }

    /**
     * A missing image URL falls back to an empty string instead of failing.
     */
    private val imageUrl by lazy {
        intent.getStringExtra(IMAGE_URL_KEY) ?: ""
    }

    private val deviceType by lazy {
        // The type arrives as its server string (see createIntent) and is turned back with
        // fromString. A missing extra throws.
        AAEDeviceType.fromString(intent.getStringExtra(TYPE_EXTRA_KEY) ?: error("no type provided"))
    }

    private val isFromSetup by lazy {
        intent.getBooleanExtra(IS_FROM_SETUP_KEY, false)
    }

    private val isBreakInSensorOnly by lazy {
        intent.getBooleanExtra(IS_BREAK_IN_SENSOR_ONLY_KEY, false)
    }

    /**
     * This falls back to MID when the extra is absent. onCreate reads it only for a siren opened
     * outside setup.
     */
    val currentVolume: AlarmDeviceVolume by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(CURRENT_VOLUME_KEY, AlarmDeviceVolume::class.java)
        } else {
            intent.getParcelableExtra<AlarmDeviceVolume>(CURRENT_VOLUME_KEY)
        } ?: AlarmDeviceVolume.MID
    }

    /**
     * The factory needs the hub, device id and type. Touching the view model therefore reads those
     * three extras, and any of them that is missing fails there, which can happen as early as
     * onCreate.
     */
    val viewModel: AlarmDeviceTestViewModel by viewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback { factory: AlarmDeviceTestViewModelFactory ->
                factory.create(alarmHub, deviceId, deviceType)
            }
        },
    )

    private fun setupComplete() {
        // When firmware is available, the activity hands off to the update screen and finishes
        // without calling toggleTestMode or SetupDeviceUtils.setupComplete here.
        if (viewModel.state.value.firmwareAvailable) {
            startActivity(AlarmFirmwareUpdateActivity.createIntent(this, alarmHub, true))
            finish()
        } else {
            // This branch turns test mode off, marks the device's setup complete for the hub's
            // house and then offers the subscription page.
            viewModel.toggleTestMode(false)
            SetupDeviceUtils.setupComplete(this, deviceId, alarmHub.houseId)
            offerSubscription()
        }
    }

    /** Done, whether the test closes a setup or not: right after a hub's setup, its subscription page when it has one. */
    private fun offerSubscription() {
        val url = SubscriptionsEventBus.fullSubscriptionsUrl.value
        if (SubscriptionsEventBus.alarmRecentlySetup.value && url.isNotEmpty()) {
            startActivity(
                PremiumWebviewActivity.createIntent(
                    this@AlarmDeviceTestActivity,
                    url,
                    fromPremiumSetup = true,
                    isAlarm = true,
                    addHouseId = true,
                ),
            )
            // Clearing the flag after the launch means the page is offered only once after a
            // recent setup.
            SubscriptionsEventBus.updateAlarmRecentlySetup(false)
        }
    }

    fun launchCmsContent(serialNumber: String, cmsType: CmsType) {
        // With no network, nothing is launched. The view model gets the NO_INTERNET dialog state
        // to show instead.
        if (isNetworkConnected(this)) {
            AlarmCmsLauncher.launchCmsContent(this, serialNumber, cmsType)
        } else {
            logger.warn("We have no network")
            viewModel.updateDialogState(AlarmDeviceTestDialogState.NO_INTERNET)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The two branches exclude each other. A siren opened from setup gets a firmware check,
        // and its volume is not seeded.
        if (isFromSetup) {
            viewModel.checkFirmwareUpdateAvailable()
        } else if (deviceType == AAEDeviceType.INTERNAL_SIREN || deviceType == AAEDeviceType.EXTERNAL_SIREN) {
            viewModel.updateSirenVolumeFlow(currentVolume)
        }

        setContent {
            MainTheme {
                NavHostContent(this).renderContent()
            }
        }
    }

    /**
     * Holds the activity so the composable can pass its view model, extras and callbacks to the
     * nav host.
     */
    private class NavHostContent(private val activity: AlarmDeviceTestActivity) {
        @Composable
        fun renderContent() {
            AlarmDeviceTestNavHost(
                stateFlow = activity.viewModel,
                finishActivity = { exitAfterTestMode(activity) },
                finishSetup = remember(activity) { FinishSetupCallback(activity) },
                imageUrl = activity.imageUrl,
                isFromSetup = activity.isFromSetup,
                isBreakInSensorOnly = activity.isBreakInSensorOnly,
                launchCMS = { serialNumber, cmsType ->
                    launchCmsFromNav(activity, serialNumber, cmsType)
                },
                systemStatusBarColor = activity.window.statusBarColor,
            )
        }

        /**
         * The activity's setupComplete is private, so this nested class is how that behaviour is
         * reached as a plain function value.
         */
        private class FinishSetupCallback(
            private val activity: AlarmDeviceTestActivity,
        ) : () -> Unit {
            override fun invoke() {
                activity.setupComplete()
            }
        }

        companion object {
            /**
             * Unlike setupComplete, this path does no firmware check and does not mark setup
             * complete. It calls toggleTestMode, offers the subscription page and finishes.
             */
            private fun exitAfterTestMode(activity: AlarmDeviceTestActivity) {
                activity.viewModel.toggleTestMode(deactivate = false)
                activity.offerSubscription()
                activity.finish()
            }

            private fun launchCmsFromNav(activity: AlarmDeviceTestActivity, serialNumber: String, cmsType: CmsType) {
                activity.launchCmsContent(serialNumber, cmsType)
            }
        }
    }

    companion object {
        /**
         * These keys are shared between the writes in createIntent and the lazy reads above, so
         * both sides must change together.
         */
        private const val ALARM_EXTRA_KEY = "ALARM_EXTRA_KEY"
        private const val DEVICE_ID_KEY = "DEVICE_ID_KEY"
        private const val TYPE_EXTRA_KEY = "TYPE_EXTRA_KEY"
        private const val IMAGE_URL_KEY = "IMAGE_URL_KEY"
        private const val IS_FROM_SETUP_KEY = "IS_FROM_SETUP_KEY"
        private const val IS_BREAK_IN_SENSOR_ONLY_KEY = "IS_BREAK_IN_SENSOR_ONLY_KEY"
        private const val CURRENT_VOLUME_KEY = "CURRENT_VOLUME_KEY"

        val logger: Logger = LoggerFactory.getLogger(AlarmDeviceTestActivity::class.java)

        /**
         * isBreakInSensorOnly and currentVolume are optional and default to false and MID. The
         * other parameters must be supplied, and the lazy readers throw when the hub, device id or
         * type extra is missing.
         */
        fun createIntent(
            context: Context,
            alarmHub: AlarmHub,
            deviceId: String,
            deviceType: AAEDeviceType,
            imageUrl: String,
            isFromSetup: Boolean,
            isBreakInSensorOnly: Boolean = false,
            currentVolume: AlarmDeviceVolume = AlarmDeviceVolume.MID,
        ): Intent {
            return Intent(context, AlarmDeviceTestActivity::class.java).apply {
                putExtra(ALARM_EXTRA_KEY, alarmHub)
                putExtra(DEVICE_ID_KEY, deviceId)
                putExtra(
                    TYPE_EXTRA_KEY,
                    AAEDeviceType.toServerString(deviceType),
                )
                putExtra(IMAGE_URL_KEY, imageUrl)
                putExtra(IS_FROM_SETUP_KEY, isFromSetup)
                putExtra(IS_BREAK_IN_SENSOR_ONLY_KEY, isBreakInSensorOnly)
                // The cast selects the Parcelable putExtra overload, which matches the
                // getParcelableExtra reads of currentVolume.
                putExtra(CURRENT_VOLUME_KEY, currentVolume as Parcelable)
            }
        }
    }
}
