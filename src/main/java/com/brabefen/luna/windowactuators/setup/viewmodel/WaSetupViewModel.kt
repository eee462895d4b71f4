package com.brabefen.luna.windowactuators.setup.viewmodel

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.WAOperation
import com.brabefen.luna.windowactuators.model.setup.WASystemData
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * What the window actuator setup flows share over their own view states: the state, the job
 * running, the chosen hub, the help page, and leaving (search off, stop, start over).
 */
abstract class WaSetupViewModel<S : Any>(
    private val initialState: S,
    private val webPageState: (Intent) -> S,
    brandedUrlCreator: BrandedUrlCreator,
    protected val systemRepository: WindowActuatorSystemRepository,
    protected val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    protected val _viewState = MutableStateFlow<ViewModelResult<S>>(ViewModelResult.Success.forInitialization(initialState))
    val viewState: StateFlow<ViewModelResult<S>> = _viewState

    val helpIntent: Intent = brandedUrlCreator.getBrandedIntent(Urls.HELP_WINDOW_ACTUATOR)

    protected var selectedSystem: WASystemData? = null
    protected var job: Job? = null
    private val log = LoggerFactory.getLogger(javaClass.simpleName)

    /** Takes the chosen hub out of search mode. */
    fun sendSearchOff() {
        val systemId = selectedSystem?.systemId ?: return
        viewModelScope.launch(dispatcher) {
            val result = systemRepository.operateWADevices(systemId, WAOperation.WA_HUB_ENTER_SEARCH_MODE, listOf(systemId), mapOf("enabled" to false))
            if (result is AuResult.Failure) log.warn("search off failed: ${result.error}")
        }
    }

    fun getHelpIntent() {
        _viewState.value = ViewModelResult.Success.forEvent(webPageState(helpIntent))
    }

    fun reset() {
        _viewState.value = ViewModelResult.Success.forEvent(initialState)
    }

    /** Leaving a screen of the flow: what is still running stops and the state starts over. */
    fun end() {
        job?.cancel()
        reset()
    }

    protected fun fail(message: String, error: Throwable) {
        log.error("$message: $error")
        _viewState.value = ViewModelResult.Failure.forEvent(message, error)
    }
}
