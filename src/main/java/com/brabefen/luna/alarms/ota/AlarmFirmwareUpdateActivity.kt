/*
 * Drives the alarm hub firmware update screen. It reads an AlarmHub and a dashboard flag from the
 * launching intent and creates three view models. It then renders Compose content inside
 * MainTheme. The firmware view model is built through an assisted factory from the intent's hub,
 * so that extra must exist before the view model is first used. onCreate collects device resources
 * and the update-started flow, requests default alarm hub resources once, and passes both states
 * plus data store setters to AlarmFirmwareUpdateContent.
 */
package com.brabefen.luna.alarms.ota

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import com.brabefen.luna.alarms.AlarmDataStore
import com.brabefen.luna.alarms.AlarmDataStoreViewModel
import com.brabefen.luna.alarms.common.DeviceSetupInitViewModel
import com.brabefen.luna.alarms.hub_setup.SubscriptionsEventBus
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.ui.premium.PremiumWebviewActivity
import com.brabefen.luna.utils.LunaIntents
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

@AndroidEntryPoint
class AlarmFirmwareUpdateActivity : AppCompatActivity() {

    /**
     * Resolved on first access, not at construction. A missing or null extra throws
     * IllegalStateException and ends the activity.
     */
    private val alarmHub: AlarmHub by lazy {
        // From API 33 the typed overload is used; older versions fall back to the untyped,
        // deprecated call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(ALARM_HUB_EXTRA, AlarmHub::class.java)
        } else {
            intent.getParcelableExtra(ALARM_HUB_EXTRA)
        } ?: error("No alarm hub provided")
    }

    /**
     * Defaults to false when the intent carries no such extra.
     */
    val navigateToDashboard: Boolean by lazy {
        intent.getBooleanExtra(NAVIGATE_TO_DASHBOARD_EXTRA, false)
    }

    // The assisted factory receives the alarm hub passed in the intent
    val firmwareUpdateViewModel: AlarmFirmwareUpdateViewModel by viewModels(extrasProducer = { defaultViewModelCreationExtras.withCreationCallback { factory: OTAUpdatesViewModelFactory -> return@withCreationCallback factory.create(alarmHub) } })

    val alarmDataStoreViewModel: AlarmDataStoreViewModel by viewModels()

    val deviceSetupViewModel: DeviceSetupInitViewModel by viewModels()

    /**
     * Reads the subscriptions URL's current value at call time, then clears the recently-setup
     * flag on the bus after the activity is launched.
     */
    fun openSubscriptions() {
        startActivity(
            PremiumWebviewActivity.createIntent(this, SubscriptionsEventBus.fullSubscriptionsUrl.value, true, true, true)
        )
        SubscriptionsEventBus.updateAlarmRecentlySetup(false)
    }

    /**
     * Rebuilds the back stack to this hub's house and hub ID and starts it, so the hub extra must
     * be readable here.
     */
    fun clearStackToHouse() {
        LunaIntents.clearActivityStackToHouseTaskBuilder(
            this,
            alarmHub.houseId,
            alarmHub.ID,
            true
        ).startActivities()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called for its side effect only, before any content is set; the returned instance is
        // discarded.
        AlarmDataStore.getInstance(this)
        setContent {
            val deviceResourcesState = deviceSetupViewModel.deviceResourcesViewState.collectAsState()
            // Starts as false until the flow emits its first value.
            val updateStartedState = alarmDataStoreViewModel.firmwareUpdateStartedFlow.collectAsState(false)
            // The Unit key runs this once per composition, not on each recomposition. A recreated
            // activity requests resources again.
            LaunchedEffect(Unit) {
                deviceSetupViewModel.getDefaultDeviceResources(AAEDeviceType.ALARM_HUB)
            }
            MainTheme {
                AlarmFirmwareUpdateContent(
                    alarmFirmwareUpdateActivity = this,
                    updateStartedState = updateStartedState,
                    deviceResourcesState = deviceResourcesState,
                    onFirmwareUpdateAvailable = alarmDataStoreViewModel::setFirmwareUpdateAvailable,
                    onFirmwareUpdateStarted = alarmDataStoreViewModel::setFirmwareUpdateStarted,
                )
            }
        }
    }

    companion object {

        /**
         * The key string differs from the constant's name, so readers and writers must both use
         * this constant.
         */
        const val ALARM_HUB_EXTRA = "ALARM_KEY"

        const val NAVIGATE_TO_DASHBOARD_EXTRA = "NAVIGATE_TO_DASHBOARD"

        /**
         * Pairs with the lazy reads above. The hub goes in under ALARM_HUB_EXTRA, which alarmHub
         * needs, and the flag is read back by navigateToDashboard.
         */
        fun createIntent(
            context: Context,
            alarmHub: AlarmHub,
            shouldNavigateToAlarmDashboard: Boolean
        ): Intent {
            return Intent(context, AlarmFirmwareUpdateActivity::class.java)
                .putExtra(ALARM_HUB_EXTRA, alarmHub)
                .putExtra(NAVIGATE_TO_DASHBOARD_EXTRA, shouldNavigateToAlarmDashboard)
        }
    }
}
