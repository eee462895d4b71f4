/*
 * Runs a camera integration flow from intent extras. createIntent packs the ids and types into the
 * intent, the lazy properties unpack them, and onCreate copies them into the shared view model
 * before composing. The composed content starts loading the house alarm users and the integrations
 * for the house. It shows the navigation host only once the users state is no longer Processing,
 * and hands it a callback that finishes the activity.
 */
package com.brabefen.luna.sharedUseCases.integrations

import androidx.activity.ComponentActivity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import com.brabefen.luna.sharedUseCases.integrations.viewModel.SharedUseCasesViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

/**
 * Hosts the camera integration flow. It is started with the intent built by [createIntent],
 * whose extras are read using the helper methods below (eg readIsIntegrationConnected).
 */
@AndroidEntryPoint
class ConnectToCameraActivity : ComponentActivity() {

    // These extract out the intent arguments.
    private fun readIsIntegrationConnected(): Boolean =
        intent.getBooleanExtra(IS_INTEGRATION_CONNECTED_KEY, false)

    /**
     * Required extra: a missing or null value throws IllegalStateException, which first happens in
     * onCreate when the lazy alarmId is read.
     */
    private fun readAlarmId(): String = intent.getStringExtra(ALARM_ID_EXTRAS_KEY)
        ?: throw IllegalStateException("No alarmId")

    private fun readHouseId(): String = intent.getStringExtra(HOUSE_ID_EXTRAS_KEY)
        ?: throw IllegalStateException("No houseId")

    /**
     * Optional extra: createIntent stores null by default, so this returns null and the view model
     * receives it unchanged.
     */
    private fun readDeviceId(): String? = intent.getStringExtra(DEVICE_ID_EXTRAS_KEY)

    /**
     * API 33 (TIRAMISU) and above use the typed lookup. Older versions use the untyped call with a
     * safe cast, so a value of the wrong type becomes null and fails with the same exception as an
     * absent one.
     */
    private fun readEventType(): IntegrationEventType {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra(EVENT_TYPE_EXTRAS_KEY, IntegrationEventType::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra(EVENT_TYPE_EXTRAS_KEY) as? IntegrationEventType
        } ?: throw IllegalStateException("No eventType")
    }

    /**
     * Same version split and failure rule as readEventType, applied to the action type.
     */
    private fun readActionType(): IntegrationActionType {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra(ACTION_TYPE_EXTRAS_KEY, IntegrationActionType::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra(ACTION_TYPE_EXTRAS_KEY) as? IntegrationActionType
        } ?: throw IllegalStateException("No actionType")
    }

    // These are your intent args, which live for the lifetime of the activity.
    private val isIntegrationConnected: Boolean by lazy { readIsIntegrationConnected() }
    /**
     * Each lazy reads its extra once, on first access. alarmId, houseId, eventType and actionType
     * throw at that point if their extra is absent, while isIntegrationConnected falls back to
     * false.
     */
    private val alarmId: String by lazy { readAlarmId() }
    private val houseId: String by lazy { readHouseId() }
    private val deviceId: String? by lazy { readDeviceId() }
    private val eventType: IntegrationEventType by lazy { readEventType() }
    private val actionType: IntegrationActionType by lazy { readActionType() }

    /**
     * Scoped to this activity, so it survives configuration changes. onCreate reassigns its fields
     * from the same intent every time the activity is created.
     */
    private val viewModel: SharedUseCasesViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These fields must be set before setContent so the fetches and the navigation host see
        // them. Reading the lazies here is also where missing required extras fail.
        viewModel.alarmId = alarmId
        viewModel.houseId = houseId
        viewModel.deviceId = deviceId
        viewModel.eventType = eventType
        viewModel.actionType = actionType

        setContent {
            val usersViewState = viewModel.usersViewState.collectAsState()
            // Keyed on Unit, so both fetches run when this content first enters composition, not
            // on every recomposition.
            LaunchedEffect(key1 = Unit) {
                viewModel.apply {
                    getHouseAlarmUsers(houseId)
                    getIntegrations(houseId)
                }
            }

            // Show the flow only once the users are no longer loading
            if (usersViewState.value !is ViewModelResult.Processing) {
                MainTheme {
                    // Receives the current status bar colour and the two instruction string ids
                    // chosen from the event type. onFinishActivity lets the flow close this
                    // activity.
                    SharedUseCasesNavHost(
                        viewModel,
                        getWindow().statusBarColor,
                        eventType.getCameraInstructionStringId(),
                        eventType.getConnectedInstructionsStringId(),
                        isIntegrationConnected,
                        onFinishActivity = this::finish
                    )
                }
            }
        }
    }

    /**
     * The keys are private, so callers build the intent through createIntent instead of naming the
     * keys themselves.
     */
    companion object {
        private const val IS_INTEGRATION_CONNECTED_KEY = "IS_INTEGRATION_CONNECTED_KEY"
        private const val ALARM_ID_EXTRAS_KEY = "ALARM_ID_EXTRAS_KEY"
        private const val HOUSE_ID_EXTRAS_KEY = "HOUSE_ID_EXTRAS_KEY"
        private const val DEVICE_ID_EXTRAS_KEY = "DEVICE_ID_EXTRAS_KEY"
        private const val EVENT_TYPE_EXTRAS_KEY = "EVENT_TYPE_EXTRAS_KEY"
        private const val ACTION_TYPE_EXTRAS_KEY = "ACTION_TYPE_EXTRAS_KEY"

        // Builds the intent that starts this activity with all of its required extras
        fun createIntent(
            context: Context,
            isIntegrationConnected: Boolean,
            alarmId: String,
            houseId: String,
            eventType: IntegrationEventType,
            actionType: IntegrationActionType,
            deviceId: String? = null
        ): Intent {
            // putExtra returns the same Intent, which lets the calls chain. Each key here matches
            // the one its read method uses.
            return Intent(context, ConnectToCameraActivity::class.java)
                .putExtra(IS_INTEGRATION_CONNECTED_KEY, isIntegrationConnected)
                .putExtra(ALARM_ID_EXTRAS_KEY, alarmId)
                .putExtra(HOUSE_ID_EXTRAS_KEY, houseId)
                .putExtra(DEVICE_ID_EXTRAS_KEY, deviceId)
                .putExtra(EVENT_TYPE_EXTRAS_KEY, eventType)
                .putExtra(ACTION_TYPE_EXTRAS_KEY, actionType)
        }
    }
}
