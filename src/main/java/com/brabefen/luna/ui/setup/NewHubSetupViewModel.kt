/*
 * Fetches the device setup record for a serial number from AlarmRepository on the injected
 * dispatcher and publishes the outcome through a StateFlow of ViewModelResult. The flow starts as
 * a Processing event. A call to getDeviceSetupBySerialNumber then replaces it with either a
 * Success event carrying the DeviceSetupResponse or a Failure event carrying a localized message.
 * That message comes from a ViewModelException, built both for a repository Failure and for a
 * thrown exception. Each call launches its own coroutine, so overlapping calls race and the last
 * one to finish sets the state.
 */
package com.brabefen.luna.ui.setup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.alarms.data.AlarmRepository
import com.brabefen.luna.alarms.data.dto.DeviceSetupResponse
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.DefaultSupplementalErrorCodeMapper
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class NewHubSetupViewModel @Inject constructor(
    @IODispatcher private val dispatcher: CoroutineDispatcher,
    private val repository: AlarmRepository
) : ViewModel() {

    /**
     * This is a getter with no backing field, so it reads viewStateFlow on each access; a plain
     * initializer here would run before the properties below are assigned and would capture null.
     */
    val viewState get() = viewStateFlow
    /**
     * Collectors see this Processing event until the first request finishes.
     */
    private val mutableViewStateFlow =
        MutableStateFlow<ViewModelResult<DeviceSetupResponse>>(ViewModelResult.Processing.forEvent())
    private val viewStateFlow = mutableViewStateFlow.asStateFlow()

    /**
     * The launch is tied to viewModelScope, so the request is cancelled when the ViewModel is
     * cleared; the function returns the launched Job.
     */
    fun getDeviceSetupBySerialNumber(serialNumber: String) = viewModelScope.launch(dispatcher) {
        val type = OperationType.EVENT
        try {
            val response = repository.getDeviceSetupBySerialNumber(serialNumber)
            when (response) {
                is AuResult.Success ->
                    ViewModelResult.Success(
                        operationType = type,
                        value = Unit
                    ).also {
                        mutableViewStateFlow.update {
                            // This is the only place the fetched DeviceSetupResponse reaches the
                            // state.
                            ViewModelResult.Success.forEvent(response.value)
                        }
                    }
                is AuResult.Failure -> {
                    ViewModelException(
                        operationType = type,
                        cause = response.error,
                        suplErrCode = DefaultSupplementalErrorCodeMapper(
                            response.error
                        )
                    ).let { viewModelException ->
                        ViewModelResult.Failure<DeviceSetupResponse>(
                            error = viewModelException
                        )
                        mutableViewStateFlow.update {
                            // The Failure state keeps only the exception's localized message, not
                            // the cause or the supplemental code.
                            ViewModelResult.Failure.forEvent(viewModelException.localizedMessage)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Exceptions thrown by the repository call take the same path as an AuResult.Failure,
            // with the exception itself as both the cause and the input to the error-code mapper.
            ViewModelException(
                operationType = type,
                cause = e,
                suplErrCode = DefaultSupplementalErrorCodeMapper(e)
            ).let { viewModelException ->
                ViewModelResult.Failure<DeviceSetupResponse>(
                    error = viewModelException
                )
                mutableViewStateFlow.update {
                    ViewModelResult.Failure.forEvent(viewModelException.localizedMessage)
                }
            }
        }
    }
}
