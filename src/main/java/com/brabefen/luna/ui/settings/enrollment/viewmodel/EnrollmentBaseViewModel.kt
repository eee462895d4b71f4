package com.brabefen.luna.ui.settings.enrollment.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.settings.enrollment.model.EnrollmentState
import com.brabefen.luna.ui.settings.enrollment.model.ModuleConfigViewState
import com.brabefen.luna.ui.settings.enrollment.model.ModuleSettingsAdapterModel
import com.brabefen.luna.ui.settings.enrollment.model.SettingTitle
import com.brabefen.luna.ui.settings.enrollment.view.ModuleEnrollmentActivity.Companion.Source
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await

/**
 * The step the module enrollment screen of one lock shows. The screens hand the step they lead to
 * to [processEvent]; the steps that depend on the lock (reading the fitted module, what follows an
 * enrollment for the screen's [source]) are worked out here.
 */
@HiltViewModel(assistedFactory = EnrollmentBaseViewModelFactory::class)
class EnrollmentBaseViewModel @AssistedInject constructor(
    @Assisted private val source: Source,
    @Assisted private val lockId: String,
    private val lockRepository: LockRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    private val viewStateData = MutableLiveData<ViewModelResult<ModuleConfigViewState>>()
    val viewState: LiveData<ViewModelResult<ModuleConfigViewState>>
        get() = viewStateData

    private val lockConnection = ManagedLockConnection()

    /** Shows [event], the step a screen leads to. */
    fun processEvent(event: ModuleConfigViewState) {
        viewStateData.postValue(ViewModelResult.Success.forEvent(event))
    }

    /**
     * Reads the module fitted to the lock over Bluetooth: with a module the enrollment is done and
     * its result shown, without one the screen says so; an unreachable lock is a Bluetooth error.
     */
    fun enrollModule() {
        viewStateData.value = ViewModelResult.Processing.forEvent()
        viewModelScope.launch(dispatcher) {
            val lock = lockRepository.lockFromDB(lockId)
            val next = if (lock == null || lockConnection.open(lock) is AuResult.Failure) {
                ModuleConfigViewState.ErrorState(lockId, ModuleConfigViewState.ModuleEnrollmentErrors.BLE_ERROR)
            } else {
                try {
                    val serial = lock.externalModuleSerialNumber.await()
                    if (serial.isNullOrBlank()) {
                        ModuleConfigViewState.ModuleNotFound(lockId)
                    } else {
                        lock.moduleSerialNumber = serial
                        lockRepository.writeToDBAsync(lock)
                        ModuleConfigViewState.ModuleEnrollmentInstruction(lockId, serial)
                    }
                } catch (e: Exception) {
                    ModuleConfigViewState.ErrorState(lockId, ModuleConfigViewState.ModuleEnrollmentErrors.BLE_ERROR)
                } finally {
                    lockConnection.close()
                }
            }
            processEvent(next)
        }
    }

    /**
     * What follows an enrolled module: in a lock's setup its Wi-Fi setup, from an access schedule
     * the user's entry code, else the screen closes.
     */
    fun continueAfterEnrollment(moduleSerialNumber: String?) {
        val lock = lockRepository.lockFromDB(lockId)
        val moduleSerial = moduleSerialNumber ?: lock?.moduleSerialNumber
        processEvent(
            when {
                lock == null -> ModuleConfigViewState.Finish(lockId)
                (source == Source.SETUP || source == Source.SETUP_EXISTING_LOCK_FLOW) && moduleSerial != null ->
                    ModuleConfigViewState.WifiSetupFlow(lockId, moduleSerial, lock.serial, lock.hasBridge(), lock.houseID)
                source == Source.ACCESS_SCHEDULE ->
                    ModuleConfigViewState.CreateEntryCode(lockId, lock.serial, lock.houseID)
                else -> ModuleConfigViewState.Finish(lockId)
            }
        )
    }

    /** What follows an unenrolled module: from an access schedule the house's guest list, else the screen closes. */
    fun continueAfterUnenrollment() {
        val houseId = lockRepository.lockFromDB(lockId)?.houseID
        processEvent(
            if (source == Source.ACCESS_SCHEDULE && houseId != null) ModuleConfigViewState.GuestListPage(lockId, houseId)
            else ModuleConfigViewState.Finish(lockId)
        )
    }

    /** The module settings rows: the module's enrollment, and entry code management once it is enrolled. */
    fun moduleSettings(): List<ModuleSettingsAdapterModel> {
        val enrolled = lockRepository.lockFromDB(lockId)?.moduleSerialNumber != null
        return listOf(
            ModuleSettingsAdapterModel(
                SettingTitle.YALE_REMOVABLE_MODULE,
                if (enrolled) EnrollmentState.ENROLLED else EnrollmentState.UN_ENROLLED,
                isRightIconVisible = false,
                isItemClickable = false,
            ),
            ModuleSettingsAdapterModel(
                SettingTitle.ENTRY_CODE_MANAGEMENT,
                null,
                isRightIconVisible = enrolled,
                isItemClickable = enrolled,
            ),
        )
    }

    override fun onCleared() {
        lockConnection.close()
    }
}
