/*
 * Runs the request to attach a device to an alarm off the main thread and reports the outcome to
 * the screen as a result on viewState. addDeviceToHouse launches a coroutine that calls
 * AlarmRepository, turns its AuResult into a ViewModelResult and emits it. keyFobDeviceName builds
 * a display name from a localized label and the signed-in user.
 */
package com.brabefen.luna.ui.devices

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.alarms.data.AlarmRepository
import com.brabefen.luna.alarms.data.dto.AddDeviceToAlarmRequest
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.User
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.DefaultSupplementalErrorCodeMapper
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

@HiltViewModel
class AddingDeviceToHouseViewModel @Inject constructor(
    @IODispatcher private val dispatcher: CoroutineDispatcher,
    private val repository: AlarmRepository
) : ViewModel() {
    companion object {
        private val logger = LoggerFactory.getLogger(javaClass)
    }

    /**
     * This flow has no replay and no buffer, so emit suspends until every current collector has
     * taken the value. A result emitted while nothing collects viewState is lost rather than
     * delivered later.
     */
    private val mutableViewState = MutableSharedFlow<ViewModelResult<AlarmDevice>>()
    val viewState: SharedFlow<ViewModelResult<AlarmDevice>> = mutableViewState.asSharedFlow()

    /**
     * The launched Job is returned so the caller can join or cancel it. The work is also cancelled
     * with viewModelScope when the ViewModel is cleared.
     */
    fun addDeviceToHouse(addDeviceToAlarmRequest: AddDeviceToAlarmRequest, alarmId: String): Job {
        return viewModelScope.launch(dispatcher) {
            logger.debug("Adding device to alarm request")
            val result = repository.addDeviceToHouse(
                addDeviceToAlarmRequest,
                alarmId
            )
            // Both the failure branch and the catch build their ViewModelException with this same
            // EVENT type, and the success path emits through forEvent as well.
            val operationType = OperationType.EVENT

            try {
                when (result) {
                    is AuResult.Success -> {
                        mutableViewState.emit(ViewModelResult.Success.forEvent(result.value))
                    }

                    is AuResult.Failure -> {
                        // The message shown to the user comes from this exception's
                        // localizedMessage. DefaultSupplementalErrorCodeMapper is given the same
                        // error.
                        val exception = ViewModelException(
                            operationType,
                            result.error,
                            DefaultSupplementalErrorCodeMapper(result.error),
                            null
                        )
                        logger.error("Error adding device to house")
                        mutableViewState.emit(
                            ViewModelResult.Failure.forEvent(exception.localizedMessage)
                        )
                    }
                }
            } catch (e: Exception) {
                // Failures while publishing the result are reported as a failed event as well
                val exception = ViewModelException(
                    operationType,
                    e,
                    DefaultSupplementalErrorCodeMapper(e),
                    null
                )
                logger.error("Error adding device to house")
                mutableViewState.emit(
                    ViewModelResult.Failure.forEvent(exception.localizedMessage)
                )
            }
        }
    }

    fun keyFobDeviceName(keyFobLocalized: String): String {
        // A missing user or missing name gives an empty string, never null.
        var name = User.currentUser()?.fullName()?.orEmpty().orEmpty()
        // For example, label "Fob" and full name "A B" give "Fob A B". With no user the result is
        // "Fob " with a trailing space.
        name = keyFobLocalized + " " + name
        return name
    }
}
