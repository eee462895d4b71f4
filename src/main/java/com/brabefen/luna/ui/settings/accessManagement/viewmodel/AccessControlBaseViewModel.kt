package com.brabefen.luna.ui.settings.accessManagement.viewmodel

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlBaseItem

/**
 * Shared by the access management activity and its screens: each side posts the events the other
 * answers (a back press to check for unsaved changes, a save, a refresh, the loading state).
 */
class AccessControlBaseViewModel : ViewModel() {

    private val mutableAccessManagementEvent = MutableLiveData<AccessManagementEvent>()

    val accessManagementEvent: LiveData<AccessManagementEvent>
        get() = mutableAccessManagementEvent

    fun postAccessManagementEvent(event: AccessManagementEvent) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mutableAccessManagementEvent.value = event
        } else {
            mutableAccessManagementEvent.postValue(event)
        }
    }

    private val mutableSelectedItem = MutableLiveData<AccessControlBaseItem>()

    /** The row last tapped on a user's access screen; the host opens its page. */
    val selectedItem: LiveData<AccessControlBaseItem>
        get() = mutableSelectedItem

    fun stateChanged(item: AccessControlBaseItem) {
        mutableSelectedItem.value = item
    }

    sealed class AccessManagementEvent {
        /** The user pressed back: the screen answers with [CheckChangedDataEvent]. */
        object InterruptBackPressEvent : AccessManagementEvent()

        data class CheckChangedDataEvent(val hasChanged: Boolean) : AccessManagementEvent()

        object SaveChangeEvent : AccessManagementEvent()

        object RefreshEvent : AccessManagementEvent()

        data class ShowLoadingEvent(val isLoading: Boolean) : AccessManagementEvent()

        /** The lock's clock needs Wi-Fi set up before a schedule can be saved. */
        data class RtcConnectToWifiEvent(val setupData: Any?) : AccessManagementEvent()

        /** The lock's clock needs its Z-Wave setting checked before a schedule can be saved. */
        data class RtcCheckZwaveSetting(val setupData: Any?) : AccessManagementEvent()
    }
}
