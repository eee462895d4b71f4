/*
 * Looks up a redirect controller for a serial number and device type through the view model's use
 * case. It posts exactly one ViewModelResult to the model's resultLiveData for each call. A
 * missing device type posts a failure event without calling the use case. The use case's Success
 * or Failure is wrapped with the EVENT operation type.
 */
package com.brabefen.luna.ui.setup.reskin

import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.DefaultSupplementalErrorCodeMapper
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult

suspend internal fun redirectControllerLookup(
    deviceType: AAEDeviceType?,
    model: ActivityRedirectControllerViewModel,
    serialNumber: String
) {
    // Without a device type there is no redirect controller to look up.
        if (deviceType == null) {
        model.resultLiveData.postValue(
            ViewModelResult.Failure.Factory.forEvent(
                "Could not handle or determine the device type to generate an appropriate redirect controller."
            )
        )
        return
    }
    val resultLiveData = model.resultLiveData
    // Runs before the try block, so an exception thrown by the use case itself is not caught here
    // and reaches the caller.
    val result = model.findRedirectControllerUseCase(serialNumber, deviceType)
    val operationType = OperationType.EVENT
    // Building either result can throw; the catch turns any such
    // exception into a Failure, so one result is posted either way.
    val viewModelResult = try {
        when (result) {
            is AuResult.Success -> ViewModelResult.Success(
                operationType,
                result.value,
                null
            )
            is AuResult.Failure -> ViewModelResult.Failure(
                ViewModelException(
                    operationType,
                    result.error,
                    DefaultSupplementalErrorCodeMapper(result.error),
                    null
                )
            )
        }
    } catch (e: Exception) {
        ViewModelResult.Failure(
            ViewModelException(operationType, e, DefaultSupplementalErrorCodeMapper(e), null)
        )
    }
    // postValue allows this to run off the main thread. If several posts happen before observers
    // run, only the latest value reaches them.
    resultLiveData.postValue(viewModelResult)
}
