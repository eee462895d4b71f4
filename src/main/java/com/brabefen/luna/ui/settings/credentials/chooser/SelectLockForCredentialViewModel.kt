/*
 * Lists the locks of a house that can take a given credential type and tracks which one the user
 * picks. The house id and credential type come from saved state, which setInitializedData must
 * fill before they are first read, because the lazy properties keep whatever they found on first
 * access. Reading selectLockList starts a background load through filteredLockList;
 * selectLockListFlow turns that result into plain locks and preselects the first one, which
 * reaches selectLock and selectLockFlow. next and checkSchedulePerUser then work from the chosen
 * lock and return a Failure when none is selected.
 */
package com.brabefen.luna.ui.settings.credentials.chooser

import android.os.Looper
import androidx.annotation.IdRes
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.asFlow
import androidx.lifecycle.viewModelScope

import com.brabefen.luna.R
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.model.credential.CredentialType.FACE
import com.brabefen.luna.model.credential.CredentialType.FINGER
import com.brabefen.luna.model.credential.CredentialType.PALM
import com.brabefen.luna.model.credential.CredentialType.RF
import com.brabefen.luna.model.livedata.Resource
import com.brabefen.luna.orchestra.util.lockchooser.model.LockStateWrapper
import com.brabefen.luna.orchestra.util.lockchooser.model.adapter.LockListItem
import com.brabefen.luna.repository.HouseRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.viewmodel.BaseViewModel

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

import org.slf4j.Logger
import org.slf4j.LoggerFactory

@HiltViewModel
class SelectLockForCredentialViewModel
@Inject
constructor(private val savedStateHandle: SavedStateHandle, private val houseRepository: HouseRepository) : BaseViewModel() {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(SelectLockForCredentialViewModel::class.java.simpleName)
    }

    /* ------------------------------------------------------------------------------------------ *
     * Properties
     * ------------------------------------------------------------------------------------------ */
    private val houseId: String? by lazy {
        // Read once on first access; a missing value is only logged, and the null still goes on to
        // houseFromDB.
        savedStateHandle.get<String>("house_id").also {
            if (it == null) {
                logger.error("houseId is null")
            }
        }
    }

    // When this is null, no branch of the filter's when matches, so the else branch keeps every
    // lock.
    private val credentialType: CredentialType? by lazy {
        savedStateHandle.get<CredentialType>("credential_type").also {
            if (it == null) {
                logger.error("credentialType is null")
            }
        }
    }

    val selectLockList: MutableLiveData<Resource<List<LockListItem>>> by lazy {
        // The first read returns a loading resource with null data, then launches an IO coroutine
        // that computes the real list; the result is posted, not set, because that thread is not
        // the main looper.
        MutableLiveData(Resource.loading<List<LockListItem>>(data = null, message = null)).also {
            viewModelScope.launch(Dispatchers.IO) { setLiveDataValue(selectLockList, filteredLockList()) }
        }
    }

    /* ------------------------------------------------------------------------------------------ *
     * Functions
     * ------------------------------------------------------------------------------------------ */

    internal fun <T> setLiveDataValue(liveData: MutableLiveData<T>, value: T) {
        // postValue delivers on a later main-thread pass, so a read right after this call from a
        // background thread can still see the old value.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            // Post the value to the main thread
            liveData.postValue(value)
        } else {
            // Immediately set the value on the main thread
            liveData.value = value
        }
    }

    /* ------------------------------------------------------------------------------------------ *
     * LockChooser Functions
     * ------------------------------------------------------------------------------------------ */

    var selectedLock: Lock? = null

    // Fed only by notifySelectLock, so it stays empty until a lock is preselected or notified.
    val selectLock = MutableLiveData<Lock>()
    // Starts collecting on first subscriber and reports null until selectLock gets its first
    // value.
    val selectLockFlow: StateFlow<Lock?> =
            selectLock.asFlow().stateIn(scope = viewModelScope, started = SharingStarted.Lazily, initialValue = null)

    /** set initialize data */
    fun setInitializedData(houseId: String, credentialType: CredentialType) {
        // This has an effect only before houseId or credentialType is first read, since their lazy
        // values are not read again.
        savedStateHandle.set("house_id", houseId)
        savedStateHandle.set("credential_type", credentialType)
    }

    // Loading and error resources carry null data and map to an empty list, for which
    // preselectLock does nothing; each non-empty emission tries to preselect.
    val selectLockListFlow: StateFlow<List<Lock>> by lazy {
        selectLockList
                .asFlow()
                .map { it.data?.map { listItem -> (listItem.data as LockStateWrapper).lock } ?: emptyList() }
                .onEach(::preselectLock)
                .stateIn(scope = viewModelScope, started = SharingStarted.Lazily, initialValue = emptyList())
    }

    @VisibleForTesting
    fun filteredLockList(): Resource<List<LockListItem>> {
        // A missing house or null owned-lock list falls through to the error result, while an
        // empty lock list still yields success with an empty list.
        houseRepository.houseFromDB(houseId)?.let { house: House ->
            house.ownedLocks()?.let { locks: List<Lock> ->
                val filterLockList =
                        locks.filter { lock ->
                            when (credentialType) {
                                // Fingerprint accepts either kind of fingerprint support, so a
                                // lock with only the external kind still appears.
                                FINGER -> lock.supportsFingerprintOnlyAccess() || lock.supportsExternalFingerprintOnlyAccess()
                                RF -> lock.supportsRFIDOnlyAccess()
                                FACE -> lock.supportsFaceOnlyAccess()
                                PALM -> lock.supportsPalmOnlyAccess()
                                else -> {
                                    // Logged once per lock, because this runs inside the filter.
                                    true.also { logger.error("Unsupported credential type, not filtered") }
                                }
                            }
                        }

                // Each kept lock is wrapped with the same item type; its selected flag is left at
                // the wrapper's default.
                return Resource.success(data = filterLockList.map { lock -> LockListItem(type = 2, data = LockStateWrapper(lock = lock)) })
            }
        }
        return Resource.error(message = "no lock can set", data = null)
    }

    fun checkSchedulePerUser(): LiveData<AuResult<Boolean>> {
        // External fingerprint support wins outright; otherwise a null from
        // supportsSchedulePerUser counts as false. With no selected lock the result is a Failure.
        return selectedLock?.run {
                    MutableLiveData(
                            AuResult.Success(
                                    if (supportsExternalFingerprintOnlyAccess()) {
                                        true
                                    } else {
                                        supportsSchedulePerUser() == true
                                    }
                            )
                    )
                }
                ?: MutableLiveData(AuResult.Failure(IllegalStateException()))
    }

    // Tapping a new lock clears the selected flag on the old lock's item and returns that item's
    // index so it can be redrawn, e.g. old lock at index 2 gives 2. It returns null for the same
    // lock, no prior selection or no loaded list; it does not record the new lock, which is left
    // to setSelectLock.
    fun lastSelectPosition(lock: Lock): Int? {
        return if (lock != selectedLock) {
            selectedLock?.run {
                val selectedList = selectLockList.value?.data
                val item = resetSelectStatus(selectedLock = this, selectedList = selectedList)
                selectedList?.indexOf(item)
            }
        } else {
            null
        }
    }

    /** preselect the first lock when none is selected yet */
    private fun preselectLock(lockList: List<Lock>) {
        // Only fills an empty selection, so a later emission of the list does not override the
        // user's choice.
        if (selectedLock == null && lockList.isNotEmpty()) {
            selectedLock = lockList.first()
            notifySelectLock()
        }
    }

    /** next step */
    fun next(): LiveData<AuResult<NavClass>> {
        return selectedLock?.run {
                    // Example: a FINGER credential on a lock with external fingerprint support
                    // goes to the fingerprint screen with the lock id, or "" if getID is null;
                    // every other case goes to the schedule screen with the flag false.
                    if (credentialType == FINGER && supportsExternalFingerprintOnlyAccess())
                            MutableLiveData(
                                    AuResult.Success(
                                            NavClass(
                                                    R.id.action_selectLockForCredentialFragment_to_selectFingerprintForCredentialFragment,
                                                    R.id.selectCredentialLockFragment,
                                                    true,
                                                    getID() ?: ""
                                            )
                                    )
                            )
                    else
                            MutableLiveData(
                                    AuResult.Success(
                                            NavClass(
                                                    R.id.action_selectLockForCredentialFragment_to_selectScheduleForCredentialFragment,
                                                    R.id.selectCredentialLockFragment,
                                                    false
                                            )
                                    )
                            )
                }
                ?: MutableLiveData(AuResult.Failure(IllegalStateException()))
    }

    /** push the selected lock to selectLock */
    fun notifySelectLock() {
        // Nothing is published while no lock is selected.
        selectedLock?.run { setLiveDataValue(selectLock, this) }
    }

    /** clear the selected state of the item holding the given lock */
    private fun resetSelectStatus(selectedLock: Lock, selectedList: List<LockListItem>?): LockListItem? =
            selectedList?.find { it.data is LockStateWrapper && it.data.lock == selectedLock }?.apply { (this.data as LockStateWrapper).selected = false }

    /** set the selected lock */
    fun setSelectLock(lock: Lock) {
        // Only records the lock; observers of selectLock learn of it after notifySelectLock.
        this.selectedLock = lock
    }

    /* ------------------------------------------------------------------------------------------ *
     * Classes
     * ------------------------------------------------------------------------------------------ */

    data class NavClass(@IdRes val navigationRes: Int, @IdRes val navigationContent: Int, val isExternalFingerprintOnlyAccess: Boolean = false, val lockId: String = "")
}
