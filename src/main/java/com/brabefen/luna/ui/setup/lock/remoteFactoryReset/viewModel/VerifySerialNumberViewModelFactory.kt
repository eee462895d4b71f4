package com.brabefen.luna.ui.setup.lock.remoteFactoryReset.viewModel

import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.model.RemoteFactoryResetStates
import dagger.assisted.AssistedFactory

/** Makes the [VerifySerialNumberViewModel] for the serial number entry step it was opened with. */
@AssistedFactory
interface VerifySerialNumberViewModelFactory {
    fun create(remoteFactoryResetViewState: RemoteFactoryResetStates.VerifySerialNumber): VerifySerialNumberViewModel
}
