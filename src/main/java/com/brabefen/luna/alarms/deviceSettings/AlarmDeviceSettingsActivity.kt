/*
 * Reads the AlarmHub handed over by createIntent, stores it in the activity-scoped
 * AlarmDeviceSettingsViewModel as both the current hub and the current device, and then shows the
 * layout whose nav host runs the settings screens. Without a hub it finishes before it sets any
 * content. On first creation with the area extra, it navigates once to the security areas
 * destination. The companion builds the launch intent and forwards sensor camera settings to
 * ConnectToCameraActivity.
 */
package com.brabefen.luna.alarms.deviceSettings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.sharedUseCases.integrations.ConnectToCameraActivity
import com.brabefen.luna.sharedUseCases.integrations.IntegrationActionType
import com.brabefen.luna.sharedUseCases.integrations.IntegrationEventType
import dagger.hilt.android.AndroidEntryPoint

/**
 * Hosts the alarm system's settings screens (graph nav_device_settings) around one hub, shared with
 * them through [AlarmDeviceSettingsViewModel]. Opened with an area, it goes to that area's settings.
 */
@AndroidEntryPoint
class AlarmDeviceSettingsActivity : AppCompatActivity() {

    /**
     * Scoped to this activity, so it outlives configuration changes and is cleared when the
     * activity finishes.
     */
    private val viewModel: AlarmDeviceSettingsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The typed getParcelableExtra overload needs a newer API level, so the deprecated one is
        // kept and its warning is suppressed.
        @Suppress("DEPRECATION")
        val hub = intent.getParcelableExtra<AlarmHub>(HUB_EXTRA_KEY)
        // The activity finishes before setContentView, so no screen ever starts with the view
        // model's default hub.
        if (hub == null) {
            AlarmDeviceSettingsViewModel.logger.error("No alarm hub to show the settings of")
            finish()
            return
        }
        setContentView(R.layout.activity_alarm_device_settings)
        viewModel.updateCurrentHub(hub)
        // The hub also becomes the current device, so the settings screens first edit the hub
        // itself; updateCurrentDevice marks that device as loaded successfully.
        viewModel.updateCurrentDevice(hub)
        // On recreation the nav controller restores its own back stack, and navigating again would
        // push the areas screen a second time.
        if (savedInstanceState == null && intent.hasExtra(AREA_EXTRA_KEY)) {
            val navHost = supportFragmentManager.findFragmentById(R.id.alarm_device_settings_nav_host) as NavHostFragment
            navHost.navController.navigate(AlarmSystemSettingsFragmentDirections.actionGlobalNavSecurityAreas(hub.alarmId))
        }
    }

    companion object {
        private const val HUB_EXTRA_KEY = "HUB_EXTRA_KEY"
        private const val AREA_EXTRA_KEY = "AREA_EXTRA_KEY"

        /**
         * The area extra is added only for a non-null area, so onCreate's hasExtra check tells the
         * two launches apart.
         */
        fun createIntent(context: Context, hub: AlarmHub, area: SecurityArea? = null): Intent =
            Intent(context, AlarmDeviceSettingsActivity::class.java)
                .putExtra(HUB_EXTRA_KEY, hub)
                .apply { area?.let { putExtra(AREA_EXTRA_KEY, it.areaId) } }

        /** Opens the camera integration of a sensor: which camera records when [eventType] happens on it. */
        fun launchConnectToCameraActivity(
            context: Context,
            isRecordingCamera: Boolean,
            eventType: IntegrationEventType,
            recordingCommand: IntegrationActionType,
            sourceHubId: String,
            houseId: String,
            sensorId: String
        ) {
            // Forwards every argument, but in ConnectToCameraActivity.createIntent's order, which
            // differs from this method's parameter order.
            context.startActivity(
                ConnectToCameraActivity.createIntent(context, isRecordingCamera, sourceHubId, houseId, eventType, recordingCommand, sensorId)
            )
        }
    }
}
