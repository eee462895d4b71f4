/*
 * Picks the setup screen for a lock whose optional id is given at creation, by loading the lock
 * from the repository on the IO dispatcher as soon as the view model is built. For locks where
 * is400SeriesLock is true, it opens a connection and reads the module type to post
 * ChooseOptionsFlow or ModuleTypeBleModuleFlow to viewState. Otherwise it posts
 * SetupStepIntroFlow, and the connection is closed in onCleared.
 */
package com.brabefen.luna.ui.setup.setupSteps

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.Lock
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.settings.enrollment.repository.ModuleEnrollmentRepository
import com.brabefen.luna.utils.AuResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await

/**
 * Created through ModuleDeterminationViewModelFactory so the lock id can be supplied at runtime
 * alongside the injected dependencies.
 */
@HiltViewModel(assistedFactory = ModuleDeterminationViewModelFactory::class)
class ModuleDeterminationViewModel @AssistedInject constructor(
    @Assisted val lockId: String?,
    val lockRepository: LockRepository,
    val moduleEnrollmentRepository: ModuleEnrollmentRepository,
    @IODispatcher val ioDispatcher: CoroutineDispatcher
): ViewModel() {

    // region Callbacks

    fun useModuleSelectedAction() {
        // postValue allows calls from any thread, but if several posts land before delivery,
        // observers see only the last one.
        viewState.postValue(ViewState.UseModuleSelected)
    }

    // endregion

    var lock: Lock? = null
    var lockConnection = ManagedLockConnection()
    var viewState: MutableLiveData<ViewState> = MutableLiveData()

    init {
        initLock()
    }

    suspend fun isModuleNone(lock: Lock): Boolean {
        val moduleStateResponse = lock.moduleAndModuleState.await()
        // Only this exact string means no module; any other type routes to the BLE module flow.
        return moduleStateResponse.moduleType == "MODULE_TYPE_NONE"
    }

    suspend fun openLockAndRoute(lock: Lock) {
        when (lockConnection.open(lock)) {
            is AuResult.Success -> {
                try {
                    if (isModuleNone(lock)) {
                        viewState.postValue(ViewState.ChooseOptionsFlow)
                    } else {
                        viewState.postValue(ViewState.ModuleTypeBleModuleFlow)
                    }
                } catch(e: Exception) {
                    viewState.postValue(ViewState.ChooseOptionsFlow)
                }
            }
            is AuResult.Failure -> {
                viewState.postValue(ViewState.ChooseOptionsFlow)
            }
        }
    }

    fun initLock() {
        viewModelScope.launch(ioDispatcher) {
            lockId?.let { lockId ->
                lock = lockRepository.lockFromDB(lockId)
                lock?.let {
                    // Only these locks are opened to check for a module; any other lock goes
                    // straight to the intro.
                    if(it.is400SeriesLock()) {
                        openLockAndRoute(it)
                    } else {
                        viewState.postValue(ViewState.SetupStepIntroFlow)
                    }
                } ?: kotlin.run {
                    viewState.postValue(ViewState.SetupStepIntroFlow)
                }
            } ?: viewState.postValue(ViewState.SetupStepIntroFlow)
        }
    }

    override fun onCleared() {
        // Releases the connection opened by openLockAndRoute before the scope is cancelled.
        lockConnection.close()
        super.onCleared()
    }


    sealed class ViewState {
        data object SetupStepIntroFlow: ViewState()
        data object ChooseOptionsFlow: ViewState()
        data object ModuleTypeBleModuleFlow: ViewState()
        data object UseModuleSelected : ViewState()
    }
}
