package com.brabefen.luna.ui.setup.setupWifi

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.Lock
import com.brabefen.luna.repository.LockRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch

/** Loads the lock whose Wi-Fi is being set up (the screen's "lock_id" extra) from the database. */
@HiltViewModel
class StartWifiSetupViewModel @Inject constructor(
    private val savedStateHandle: SavedStateHandle,
    private val lockRepository: LockRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher
) : ViewModel() {

    private val lockData = MutableLiveData<Lock?>()
    val lock: LiveData<Lock?> get() = lockData

    var currentLock: Lock? = null
        private set

    /** A lock that is not in the database posts nothing. */
    fun initLockLiveData() {
        val lockId = savedStateHandle.get<String>(StartWifiSetupActivity.LOCK_ID)
        viewModelScope.launch(dispatcher) {
            lockRepository.lockFromDB(lockId)?.let {
                currentLock = it
                lockData.postValue(it)
            }
        }
    }
}
