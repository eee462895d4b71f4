/*
 * Holds the state for one lock's registration-instructions screen. Creation launches a coroutine
 * on the injected IO dispatcher that reads the lock from LockRepository and posts a Serial success
 * or a failure into viewState. The click methods later post InstructionsClicked or
 * RegisteredClicked from the stored serial and lock id, and registrationUrl only records a URL.
 */
package com.brabefen.luna.ui.setup.lock.unity

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.utils.viewmodel.ViewModelResult

import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel


import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * The lock id and entry-code flag are supplied at creation. The dispatcher and repository are injected.
 */
@HiltViewModel(assistedFactory = UnityModuleRegInstructionsFactory::class)
class UnityModuleRegInstructionsViewModel @AssistedInject constructor(
    @Assisted lockId: String?,
    @Assisted clearExistingEntryCode: Boolean,
    @IODispatcher io: CoroutineDispatcher,
    lockRepository: LockRepository
) : ViewModel() {

    private val lockId: String? = lockId
    private val clearExistingEntryCodes = clearExistingEntryCode
    /**
     * Written by the init coroutine; it stays null until the lookup finishes, or for good if the
     * lock has no serial, and onInstructionsClicked posts nothing while it is null.
     */
    private var serial: String? = null
    private var registrationGuideUrl: String? = null

    var lockRepository: LockRepository = lockRepository

    val viewState: MutableLiveData<ViewModelResult<UnityModuleRegInstructionsFragment.ViewState>> =
        MutableLiveData()

    init {
        // The initial Processing value is set synchronously on the main thread; the coroutine runs
        // off it and therefore uses postValue.
        viewState.value = ViewModelResult.Processing.forEvent(0f)
        viewModelScope.launch(io) {
            // lockId may be null here, and a null lock from the repository is handled like a
            // missing serial.
            val result = lockRepository.lockFromDB(this@UnityModuleRegInstructionsViewModel.lockId)
            serial = result?.serial
            if (serial == null) {
                viewState.postValue(ViewModelResult.Failure.forEvent("lock serial is null", null))
            } else {
                // serial is a var, so Kotlin cannot smart-cast it after the null check; let reads
                // it once as non-null.
                serial?.let {
                    viewState.postValue(
                        ViewModelResult.Success.forEvent(
                            UnityModuleRegInstructionsFragment.ViewState.Serial(
                                it
                            ),
                            null
                        )
                    )
                }
            }
        }
    }

    fun onInstructionsClicked() {
        serial?.let {
            viewState.postValue(
                ViewModelResult.Success.forEvent(
                    UnityModuleRegInstructionsFragment.ViewState.InstructionsClicked(
                        it
                    )
                )
            )
        }
    }

    fun registeredButton() {
        // With a null lock id no state is posted, and the fragment never wires the registered
        // button.
        lockId?.let {
            viewState.postValue(
                ViewModelResult.Success.forEvent(
                    UnityModuleRegInstructionsFragment.ViewState.RegisteredClicked(
                        it,
                        clearExistingEntryCodes
                    )
                )
            )
        }
    }

    fun registrationUrl(lockModuleRegistrationGuideUrl: String?) {
        registrationGuideUrl = lockModuleRegistrationGuideUrl
    }
}
