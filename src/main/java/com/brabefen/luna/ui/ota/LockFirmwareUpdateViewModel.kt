package com.brabefen.luna.ui.ota

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.datastore.OTAUpgradeDataStoreManager
import com.brabefen.luna.model.BatteryState
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.lock.firmware.FirmwareUpdateInfo
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.ota.modal.ChipInfo
import com.brabefen.luna.ui.ota.modal.FirmwareUpdateStatus
import com.brabefen.luna.ui.ota.modal.LockFirmwareUpdateCommonUiState
import com.brabefen.luna.utils.AuResult
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.IOException
import javax.inject.Inject
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * The firmware of the lock the screen names ("com.brabefen.lock_extras_key"): which chips run what and can move
 * to what, the update of them through the lock's remote device, and the choice to be told later.
 */
@HiltViewModel
class LockFirmwareUpdateViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val lockRepository: LockRepository,
    private val apiClientWrapper: BrabeFenAPIClientWrapper,
    private val otaUpgradeDataStoreManager: OTAUpgradeDataStoreManager,
) : ViewModel() {

    private val lockId: String? = savedStateHandle[LOCK_ID_KEY]

    private val mutableFirmwareInfoState = MutableStateFlow<LockFirmwareUpdateCommonUiState>(LockFirmwareUpdateCommonUiState.Loading)
    val firmwareInfoState: StateFlow<LockFirmwareUpdateCommonUiState> = mutableFirmwareInfoState.asStateFlow()

    private val mutableFirmwareUpdatingState = MutableStateFlow<LockFirmwareUpdateUiState>(LockFirmwareUpdateUiState.Wifi)
    val firmwareUpdatingState: StateFlow<LockFirmwareUpdateUiState> = mutableFirmwareUpdatingState.asStateFlow()

    /** Every chip's firmware after each check. */
    val firmwareUpdateStateLiveData: LiveData<List<FirmwareUpdateInfo>> = MutableLiveData()

    /** The chips that have new firmware, after a check, unless the user put this update off. */
    val hasFirmwareUpdateLiveData: LiveData<List<FirmwareUpdateInfo>> = MutableLiveData()

    private var lockConnectedToPhone = false

    init {
        recheckFirmware()
    }

    private fun lock(): Lock? = lockRepository.lockFromDB(lockId)

    /** Asks the cloud again which firmware the lock's chips run and can move to. */
    fun recheckFirmware() {
        viewModelScope.launch {
            mutableFirmwareInfoState.value = LockFirmwareUpdateCommonUiState.Loading
            val lock = lock()
            val result = lock?.let { lockRepository.checkRemoteFirmwareUpdate(it) }
                ?: AuResult.Failure(IllegalStateException("No lock $lockId"))
            when (result) {
                is AuResult.Success -> {
                    val infos = result.value.firmwareUpdates.orEmpty()
                    mutableFirmwareInfoState.value = LockFirmwareUpdateCommonUiState.Normal(infos)
                    (firmwareUpdateStateLiveData as MutableLiveData).value = infos
                    val updates = infos.filter { it.nextVersion != null }
                    if (updates.isNotEmpty() && !otaUpgradeDataStoreManager.shouldIgnoreFirmwareUpdate(lock!!.id, updates.toChipInfoSet(), IGNORE_PERIOD)) {
                        (hasFirmwareUpdateLiveData as MutableLiveData).value = updates
                    }
                }
                is AuResult.Failure -> {
                    logger.warn("Firmware check failed: {}", result.error.toString())
                    mutableFirmwareInfoState.value =
                        if (result.error is IOException) LockFirmwareUpdateCommonUiState.NetworkError else LockFirmwareUpdateCommonUiState.ServerError
                }
            }
        }
    }

    /**
     * Has the lock's remote device install the new firmware (the cloud starts it, or answers how the running
     * or last update of each chip ended); a lock whose battery is low is not updated.
     */
    fun triggerFirmwareUpdateOrGetResult() {
        viewModelScope.launch {
            val lock = lock()
            if (lock == null || !lock.hasRemoteDevice()) {
                mutableFirmwareUpdatingState.value = LockFirmwareUpdateUiState.NetworkError
                return@launch
            }
            if (lock.batteryWarningPopup?.state.let { it != null && it != BatteryState.NONE }) {
                mutableFirmwareUpdatingState.value = LockFirmwareUpdateUiState.LowBattery(lock.name ?: "")
                return@launch
            }
            mutableFirmwareUpdatingState.value = LockFirmwareUpdateUiState.Wifi
            when (val result = apiClientWrapper.updateRemoteLockFirmware(lock.remoteDevice.type, lock.id)) {
                is AuResult.Success -> {
                    val failed = result.value.filter { it.status == FirmwareUpdateStatus.FAILED }.map { it.chip }
                    mutableFirmwareUpdatingState.value = if (failed.isEmpty()) {
                        LockFirmwareUpdateUiState.Success
                    } else {
                        val infos = (firmwareInfoState.value as? LockFirmwareUpdateCommonUiState.Normal)?.lockFirmwareUpdateInfoList.orEmpty()
                        LockFirmwareUpdateUiState.Failed(failed.map { chip ->
                            infos.firstOrNull { it.chip == chip }?.let { ChipInfo(chip, it.currentVersion, it.nextVersion) } ?: ChipInfo(chip, "")
                        })
                    }
                    if (failed.isEmpty()) recheckFirmware()
                }
                is AuResult.Failure -> {
                    logger.warn("Firmware update failed: {}", result.error.toString())
                    mutableFirmwareUpdatingState.value = LockFirmwareUpdateUiState.NetworkError
                }
            }
        }
    }

    /** Whether the phone holds a Bluetooth link to the lock now. */
    fun updateLockConnectState(connected: Boolean) {
        lockConnectedToPhone = connected
    }

    /** Puts off this update of the lock (these chips and versions) for a while. */
    fun ignoreFirmwareUpdate(lockId: String, infoUpdates: List<FirmwareUpdateInfo>) {
        viewModelScope.launch {
            otaUpgradeDataStoreManager.addOrUpdateFirmwareIgnoreInfo(lockId, infoUpdates.toChipInfoSet())
        }
    }

    private fun List<FirmwareUpdateInfo>.toChipInfoSet(): Set<ChipInfo> = map { ChipInfo(it.chip, it.currentVersion, it.nextVersion) }.toSet()

    companion object {
        private val logger = LoggerFactory.getLogger(LockFirmwareUpdateViewModel::class.java)
        private const val LOCK_ID_KEY = "com.brabefen.lock_extras_key"
        private val IGNORE_PERIOD = 1.days
    }
}
