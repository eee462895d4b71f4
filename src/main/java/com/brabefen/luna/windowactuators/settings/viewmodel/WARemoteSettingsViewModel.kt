/*
 * Backs a remote's settings page with one StateFlow that holds either the loaded settings or a
 * web-page Intent to start. Settings are fetched through the repository on the injected IO
 * dispatcher. The two page Intents are built at once through the branded URL creator. Because
 * every call replaces the single flow value, publishing an Intent or resetting after it removes
 * the settings from the current value, and the screen has to keep them itself or load them again.
 * The screen starts a WebPageIntent and then calls showedWebpage.
 */
package com.brabefen.luna.windowactuators.settings.viewmodel

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorRemoteSettings
import com.brabefen.luna.windowactuators.repository.WindowActuatorSettingsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** One remote's settings page, and the web pages it opens (installation guide, troubleshooting). */
@HiltViewModel
class WARemoteSettingsViewModel @Inject constructor(
    private val settingsRepository: WindowActuatorSettingsRepository,
    private val brandedUrlCreator: BrandedUrlCreator,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    /**
     * The screen branches on the subclass. WebPageIntent is a one-shot command, while
     * RemoteSettingsData is page content.
     */
    sealed class ViewState {
        object Initialization : ViewState()
        data class RemoteSettingsData(val remoteSettings: WindowActuatorRemoteSettings) : ViewState()
        data class WebPageIntent(val intent: Intent) : ViewState()
    }

    /**
     * Starts as an initialization success so collectors have a value before anything is loaded.
     */
    private val _viewState = MutableStateFlow<ViewModelResult<ViewState>>(
        ViewModelResult.Success.forInitialization(ViewState.Initialization)
    )
    /**
     * Read-only view of the flow, for the screen to collect.
     */
    val viewState: StateFlow<ViewModelResult<ViewState>> = _viewState

    /** The settings of remote [remoteId] of system [systemId]. */
    fun getWindowActuatorRemoteSettings(systemId: String, remoteId: String) {
        // Only the Processing result carries the "get_remote_settings" tag; the success and
        // failure set below carry none.
        _viewState.value = ViewModelResult.Processing.forEvent("get_remote_settings")
        viewModelScope.launch(dispatcher) {
            // The repository result replaces the Processing state once the coroutine finishes on
            // the IO dispatcher.
            _viewState.value = when (val result = settingsRepository.getWindowActuatorRemoteSettings(systemId, remoteId)) {
                is AuResult.Success -> ViewModelResult.Success.forEvent(ViewState.RemoteSettingsData(result.value))
                is AuResult.Failure -> ViewModelResult.Failure.forEvent(error = result.error)
            }
        }
    }

    /**
     * Runs on the caller's thread with no Processing step. It swaps in a WebPageIntent for the
     * installation guide link at once.
     */
    fun getInstallationGuideIntent() {
        _viewState.value = ViewModelResult.Success.forEvent(ViewState.WebPageIntent(brandedUrlCreator.getBrandedIntent(Urls.INSTALL_WINDOW_ACTUATOR)))
    }

    /**
     * Same as the installation guide, but for the window actuator support page.
     */
    fun getTroubleshootingIntent() {
        _viewState.value = ViewModelResult.Success.forEvent(ViewState.WebPageIntent(brandedUrlCreator.getBrandedIntent(Urls.SUPPORT_WINDOW_ACTUATOR)))
    }

    /** The web page was opened; the page is not opened again on the next composition. */
    fun showedWebpage() {
        // Resetting to the initial value also drops any settings that were current, so the page
        // needs another getWindowActuatorRemoteSettings call to get them back.
        _viewState.value = ViewModelResult.Success.forInitialization(ViewState.Initialization)
    }
}
