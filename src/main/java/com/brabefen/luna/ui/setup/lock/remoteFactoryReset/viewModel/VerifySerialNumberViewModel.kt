package com.brabefen.luna.ui.setup.lock.remoteFactoryReset.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.model.RemoteFactoryResetStates
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel

/**
 * The serial number entry of the remote factory reset: opens on the serial number the lock setup read (if any),
 * lets the entry be confirmed only while it has the length of a serial number, and hands the confirmed entry back
 * in the step's state for the flow to check.
 */
@HiltViewModel(assistedFactory = VerifySerialNumberViewModelFactory::class)
class VerifySerialNumberViewModel @AssistedInject constructor(
    @Assisted private val remoteFactoryResetViewState: RemoteFactoryResetStates.VerifySerialNumber
) : ViewModel() {

    enum class SerialLength {
        VALID,
        INVALID
    }

    sealed class CurrentViewState {
        class InitialProperty(val serialNumber: String?) : CurrentViewState()

        class EnterSN(val state: SerialLength) : CurrentViewState()

        class VerificationCompleted(val remoteFactoryResetViewStates: RemoteFactoryResetStates) : CurrentViewState()
    }

    private val _activeView = MutableLiveData<ViewModelResult<CurrentViewState>>(
        ViewModelResult.Success.forInitialization(
            CurrentViewState.InitialProperty(remoteFactoryResetViewState.serialNumber)
        )
    )

    val activeView: LiveData<ViewModelResult<CurrentViewState>>
        get() = _activeView

    fun stringLengthValidator(isValid: Boolean) {
        _activeView.value = ViewModelResult.Success.forEvent(
            CurrentViewState.EnterSN(if (isValid) SerialLength.VALID else SerialLength.INVALID)
        )
    }

    fun verifySerialNumber(serialNumber: String) {
        remoteFactoryResetViewState.serialNumber = serialNumber
        _activeView.value = ViewModelResult.Success.forEvent(
            CurrentViewState.VerificationCompleted(remoteFactoryResetViewState)
        )
    }
}
