package com.brabefen.luna.alarms

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.alarms.data.AlarmRepository
import com.brabefen.luna.utils.AuResult
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import javax.inject.Inject

/**
 * Shares [AlarmDataStore]'s firmware flags between the alarm dashboard, the hub settings and the
 * hub firmware update screen, and asks the cloud whether the hub has an update.
 */
@HiltViewModel
class AlarmDataStoreViewModel @Inject constructor(
    @ApplicationContext context: Context,
    private val repository: AlarmRepository,
) : ViewModel() {

    private val dataStore = AlarmDataStore.getInstance(context)

    val firmwareUpdateAvailableFlow: Flow<Boolean> = dataStore.firmwareUpdateAvailableFlow

    val firmwareUpdateStartedFlow: Flow<Boolean> = dataStore.firmwareUpdateStartedFlow

    /** Stores whether the hub of [alarmId] has an update; a failed check leaves the flag as it was. */
    suspend fun checkForFirmwareUpdates(alarmId: String) {
        val result = repository.checkFirmwareUpdate(alarmId)
        if (result is AuResult.Success) {
            dataStore.setFirmwareUpdateAvailable(result.value.updatesAvailable)
        }
    }

    fun setFirmwareUpdateAvailable(available: Boolean) {
        viewModelScope.launch { dataStore.setFirmwareUpdateAvailable(available) }
    }

    fun setFirmwareUpdateStarted(started: Boolean) {
        viewModelScope.launch { dataStore.setFirmwareUpdateStarted(started) }
    }
}
