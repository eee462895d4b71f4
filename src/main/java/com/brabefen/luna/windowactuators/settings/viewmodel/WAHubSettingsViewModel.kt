/*
 * Backs a hub's settings screen. getWindowActuatorHubSettings loads the hub's settings, the hub's
 * notification switches and the system's switches, then combines them into HubSettingsData.
 * enableWindowActuatorHubNotifications turns a set of events on or off for either the hub or the
 * whole system. The web page actions publish an Intent as WebPageIntent, and hasShownWebpage puts
 * the state back to Initialization. Every result passes through the single viewState flow, so each
 * call replaces the result before it.
 */
package com.brabefen.luna.windowactuators.settings.viewmodel

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.HubType
import com.brabefen.luna.windowactuators.model.WindowActuatorNotificationEvent
import com.brabefen.luna.windowactuators.model.settings.WAHubSettingsException
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorHubSettings
import com.brabefen.luna.windowactuators.repository.WindowActuatorSettingsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * A hub's settings page: its settings and the user's notifications for the hub (offline, obstruction) and,
 * for an omni hub, for the whole system (online and offline); the web pages it opens.
 */
@HiltViewModel
class WAHubSettingsViewModel @Inject constructor(
    private val settingsRepository: WindowActuatorSettingsRepository,
    private val brandedUrlCreator: BrandedUrlCreator,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    /**
     * HubSettingsData holds the loaded page. OfflineNotificationSuccess and
     * ObstructionDetectionNotificationSuccess tell the screen which switch was saved.
     */
    sealed class ViewState {
        object Initialization : ViewState()
        data class HubSettingsData(
            val hubSettings: WindowActuatorHubSettings,
            val deviceOfflineNotificationsEnabled: Boolean,
            val obstructionDetectionNotificationsEnabled: Boolean,
            val showWaInOmniHubNotification: Boolean,
            val showOmniHubOfflineNotification: Boolean,
            val omniHubOfflineNotificationEnable: Boolean,
        ) : ViewState()
        data class WebPageIntent(val intent: Intent) : ViewState()
        object OfflineNotificationSuccess : ViewState()
        object ObstructionDetectionNotificationSuccess : ViewState()
    }

    private val _viewState = MutableStateFlow<ViewModelResult<ViewState>>(
        ViewModelResult.Success.forInitialization(ViewState.Initialization)
    )
    val viewState: StateFlow<ViewModelResult<ViewState>> = _viewState

    /** The settings of hub [hubId] of system [systemId], with the user's notifications for it and for the system. */
    fun getWindowActuatorHubSettings(systemId: String, hubId: String) {
        // The three loads run one after another, and the first failure stops the rest and passes
        // its own error on.
        _viewState.value = ViewModelResult.Processing.forEvent("get_hub_settings")
        viewModelScope.launch(dispatcher) {
            val settings = settingsRepository.getWindowActuatorHubSettings(systemId, hubId)
            if (settings is AuResult.Failure) return@launch fail("loading hub $hubId failed", settings.error)
            val hubEvents = settingsRepository.getNotificationEvents(systemId, hubId)
            if (hubEvents is AuResult.Failure) return@launch fail("loading the notifications of hub $hubId failed", hubEvents.error)
            // The system's switches are read with the system id in place of the device id.
            val systemEvents = settingsRepository.getNotificationEvents(systemId, systemId)
            if (systemEvents is AuResult.Failure) return@launch fail("loading the notifications of $systemId failed", systemEvents.error)
            // The returns above leave only Success results, so these casts hold.
            val hub = (settings as AuResult.Success).value
            val hubOn = (hubEvents as AuResult.Success).value
            val systemOn = (systemEvents as AuResult.Success).value
            // Only a hub type mapped to OMNI shows the system's offline switch; a hub without
            // capabilities passes null to getHubType.
            val isOmniHub = HubType.getHubType(hub.hubCapabilities?.type) == HubType.OMNI
            // showWaInOmniHubNotification is true for every hub. The system's offline switch shows
            // as on only when both ONLINE and OFFLINE are on, so ONLINE on with OFFLINE off gives
            // false.
            _viewState.value = ViewModelResult.Success.forEvent(
                ViewState.HubSettingsData(
                    hubSettings = hub,
                    deviceOfflineNotificationsEnabled = hubOn.getValue(WindowActuatorNotificationEvent.OFFLINE),
                    obstructionDetectionNotificationsEnabled = hubOn.getValue(WindowActuatorNotificationEvent.OBSTRUCTION_DETECTED),
                    showWaInOmniHubNotification = true,
                    showOmniHubOfflineNotification = isOmniHub,
                    omniHubOfflineNotificationEnable = systemOn.getValue(WindowActuatorNotificationEvent.ONLINE) &&
                        systemOn.getValue(WindowActuatorNotificationEvent.OFFLINE),
                )
            )
        }
    }

    /**
     * Turns [events] on or off for the hub [hubId], or for the system [systemId] when [deviceType] is the system.
     * A failed hub switch fails with the exception of its event, so that the screen puts the switch back.
     */
    fun enableWindowActuatorHubNotifications(
        systemId: String,
        hubId: String,
        enabled: Boolean,
        deviceType: AAEDeviceType,
        vararg events: WindowActuatorNotificationEvent,
    ) {
        // The system case targets systemId and keeps the repository's error on failure. The hub
        // case targets hubId and swaps in an exception of its own.
        val isSystem = deviceType == AAEDeviceType.WINDOW_ACTUATOR_SYSTEM
        // This decides both the hub's failure exception and which success follows, for the system
        // case too. Events ONLINE and OFFLINE that succeed give OfflineNotificationSuccess, and an
        // empty events list is treated the same way.
        val obstruction = WindowActuatorNotificationEvent.OBSTRUCTION_DETECTED in events
        _viewState.value = ViewModelResult.Processing.forEvent("set_hub_notifications")
        viewModelScope.launch(dispatcher) {
            val deviceId = if (isSystem) systemId else hubId
            val result = settingsRepository.setNotificationEvents(systemId, deviceId, deviceType, enabled, events.toList())
            // Branch order matters: failures are tested first, and the system failure before the
            // hub failure, since both match a Failure result.
            _viewState.value = when {
                result is AuResult.Failure && isSystem ->
                    ViewModelResult.Failure.forEvent("setting the notifications of $systemId failed", result.error)
                result is AuResult.Failure -> ViewModelResult.Failure.forEvent(
                    "setting the notifications of hub $hubId failed",
                    if (obstruction) WAHubSettingsException.ObstructionDetectionNotificationException
                    else WAHubSettingsException.OfflineNotificationException,
                )
                obstruction -> ViewModelResult.Success.forEvent(ViewState.ObstructionDetectionNotificationSuccess)
                else -> ViewModelResult.Success.forEvent(ViewState.OfflineNotificationSuccess)
            }
        }
    }

    /**
     * Each intent comes from BrandedUrlCreator for its Urls constant, and the screen calls
     * hasShownWebpage after opening it.
     */
    fun getInstallationGuideIntent() {
        _viewState.value = ViewModelResult.Success.forEvent(ViewState.WebPageIntent(brandedUrlCreator.getBrandedIntent(Urls.INSTALL_WINDOW_ACTUATOR)))
    }

    fun getTroubleshootingIntent() {
        _viewState.value = ViewModelResult.Success.forEvent(ViewState.WebPageIntent(brandedUrlCreator.getBrandedIntent(Urls.SUPPORT_WINDOW_ACTUATOR)))
    }

    /** The web page was opened; it is not opened again on the next composition. */
    fun hasShownWebpage() {
        _viewState.value = ViewModelResult.Success.forInitialization(ViewState.Initialization)
    }

    /**
     * Every failure is logged as well as published as a Failure event.
     */
    private fun fail(message: String, error: Throwable) {
        LOG.error("$message: $error")
        _viewState.value = ViewModelResult.Failure.forEvent(message, error)
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(WAHubSettingsViewModel::class.java.simpleName)
    }
}
