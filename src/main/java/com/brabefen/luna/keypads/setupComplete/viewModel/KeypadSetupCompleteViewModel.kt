package com.brabefen.luna.keypads.setupComplete.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.Lock
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * Finds the house of the lock the new keypad was added to, so that the setup's last screen can open that house.
 */
@HiltViewModel(assistedFactory = KeypadSetupCompleteViewModelFactory::class)
class KeypadSetupCompleteViewModel @AssistedInject constructor(
    @Assisted private val lockId: String,
    private val lockRepository: LockRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher
) : ViewModel() {

    private val mutableHouseId = MutableLiveData<ViewModelResult<String>>()
    val houseId: LiveData<ViewModelResult<String>> = mutableHouseId

    init {
        loadHouseId()
    }

    /** The lock's house from the local store, else from the lock's own information on the server. */
    fun loadHouseId() {
        mutableHouseId.value = ViewModelResult.Processing.forEvent()
        viewModelScope.launch(dispatcher) {
            val houseId = lockRepository.coLockFromDB(lockId)?.houseID
                ?: when (val result = lockInfo()) {
                    is AuResult.Success -> result.value.houseID
                    is AuResult.Failure -> {
                        mutableHouseId.postValue(ViewModelResult.Failure.forEvent("Failed to get the lock's house", result.error))
                        return@launch
                    }
                }
            mutableHouseId.postValue(
                if (houseId != null) ViewModelResult.Success.forEvent(houseId)
                else ViewModelResult.Failure.forEvent("The lock has no house")
            )
        }
    }

    /** The lock's information from the server; its call throws for an HTTP error (another user's lock, or nobody's). */
    private suspend fun lockInfo(): AuResult<Lock> = try {
        lockRepository.getLockInfo(lockId)
    } catch (e: Exception) {
        AuResult.Failure(e)
    }
}
