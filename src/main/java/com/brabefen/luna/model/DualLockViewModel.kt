package com.brabefen.luna.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.settings.dualLock.model.DualLockDeviceType
import com.brabefen.luna.ui.settings.dualLock.model.DualLockGroupDetail
import com.brabefen.luna.ui.settings.dualLock.model.GroupType
import com.brabefen.luna.ui.settings.dualLock.repository.DualLockRepository
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.quabevan.network.ApiEmptyResponse
import com.quabevan.network.ApiErrorResponse
import com.quabevan.network.ApiSuccessResponse
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The link of one lock to another (a dual lock): whether the lock can be linked, which lock it is linked to, and
 * the outcome of an operation the linked lock followed. A lock heading the cloud's device group is the primary
 * lock; the other lock of the group is the secondary one.
 */
@HiltViewModel(assistedFactory = DualLockViewModelFactory::class)
class DualLockViewModel @AssistedInject constructor(
    @Assisted private val lock: Lock,
    private val dualLockRepository: DualLockRepository,
    private val lockRepository: LockRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher
) : ViewModel() {

    /** An operation that a linked lock must not undergo without a warning. */
    enum class LockOperation { FACTORY_RESET, DISCONNECT_WIFI }

    sealed class ViewState {
        /** This lock is the secondary one; [primaryLockId] heads the pair. */
        data class PrimaryLinkedLockName(val lockName: String, val primaryLockId: String) : ViewState()
        /** This lock heads the pair; [secondaryLockId] follows it. */
        data class SecondaryLinkedLockName(val lockName: String, val secondaryLockId: String) : ViewState()
        object NotSupportDualLock : ViewState()
        object NotSetUpPrimaryLock : ViewState()
        object NotSetUpBridgePrimaryLock : ViewState()
        object NotSetUpSecondaryLock : ViewState()
        object NotSetUpBridgeSecondaryLock : ViewState()
        object NotFoundPrimaryLock : ViewState()
        object NotFoundSecondaryLock : ViewState()
        data class NotOwnerForPrimaryLock(val linkName: String) : ViewState()
        data class NotOwnerForSecondaryLock(val linkName: String) : ViewState()
        data class IsLinkedLock(val lockOperation: LockOperation, val isLinked: Boolean) : ViewState()
        data class LinkedLock(val linkedLock: Lock) : ViewState()
        data class HandleLinkedLockSuccess(
            val lockName: String,
            val linkedLockId: String,
            val linkedOperationError: Boolean,
            val lockStatus: LockStatus?
        ) : ViewState()
        object HandleLinkedLockFail : ViewState()
    }

    private val viewStateData = MutableLiveData<ViewModelResult<ViewState>>()
    val viewState: LiveData<ViewModelResult<ViewState>>
        get() = viewStateData

    private val supportsPrimary: Boolean get() = lock.capabilities?.supportsPrimaryDualLock == true
    private val supportsSecondary: Boolean get() = lock.capabilities?.supportsSecondaryDualLock == true

    /** Works out how this lock stands towards a linked lock. Locks that can't be linked ask the cloud nothing. */
    fun getDualLockInformation() {
        if (!supportsPrimary && !supportsSecondary) {
            viewStateData.value = ViewModelResult.Success.forInitialization(ViewState.NotSupportDualLock)
            return
        }
        viewStateData.value = ViewModelResult.Processing.forInitialization()
        viewModelScope.launch(dispatcher) {
            val group = when (val groups = fetchLinkedGroup()) {
                is GroupQuery.Failed -> {
                    viewStateData.postValue(ViewModelResult.Failure.forInitialization(groups.message))
                    return@launch
                }
                is GroupQuery.Found -> groups.group
            }
            viewStateData.postValue(ViewModelResult.Success.forInitialization(stateOf(group)))
        }
    }

    /** Tells whether this lock is linked before [operation] goes on. */
    fun fetchIsLinked(operation: LockOperation) {
        if (!supportsPrimary && !supportsSecondary) {
            viewStateData.value = ViewModelResult.Success.forEvent(ViewState.IsLinkedLock(operation, false))
            return
        }
        viewModelScope.launch(dispatcher) {
            when (val groups = fetchLinkedGroup()) {
                is GroupQuery.Failed -> viewStateData.postValue(ViewModelResult.Failure.forEvent(groups.message))
                is GroupQuery.Found -> viewStateData.postValue(
                    ViewModelResult.Success.forEvent(ViewState.IsLinkedLock(operation, groups.group != null))
                )
            }
        }
    }

    /** Hands on the linked lock [linkedLockId] as the local database holds it. */
    fun getLinkedLockByLockId(linkedLockId: String?) {
        viewModelScope.launch(dispatcher) {
            val linkedLock = lockRepository.lockFromDB(linkedLockId)
            viewStateData.postValue(
                if (linkedLock != null) ViewModelResult.Success.forEvent(ViewState.LinkedLock(linkedLock))
                else ViewModelResult.Failure.forEvent("linked lock $linkedLockId not found")
            )
        }
    }

    /** The linked lock [linkedLockId] followed an operation of this lock (or failed to). */
    fun handleLinkedLockOperation(linkedLockId: String?, linkedOperationError: Boolean, lockStatus: LockStatus?) {
        viewModelScope.launch(dispatcher) {
            val linkedLock = lockRepository.lockFromDB(linkedLockId)
            viewStateData.postValue(
                ViewModelResult.Success.forEvent(
                    if (linkedLock == null || linkedLockId == null) ViewState.HandleLinkedLockFail
                    else ViewState.HandleLinkedLockSuccess(linkedLock.name, linkedLockId, linkedOperationError, lockStatus)
                )
            )
        }
    }

    private sealed class GroupQuery {
        /** [group] is null when no group links this lock to another. */
        class Found(val group: DualLockGroupDetail?) : GroupQuery()
        class Failed(val message: String) : GroupQuery()
    }

    private suspend fun fetchLinkedGroup(): GroupQuery =
        when (val response = dualLockRepository.getDualLockGroup(lock.getID(), DualLockDeviceType.LOCK, GroupType.DUALLOCKS)) {
            is ApiSuccessResponse -> GroupQuery.Found(response.body.groupList.firstOrNull { otherLockId(it) != null })
            is ApiEmptyResponse -> GroupQuery.Found(null)
            is ApiErrorResponse -> {
                LOG.error("get dual lock group failed: {}", response.message)
                GroupQuery.Failed(response.message)
            }
        }

    /** The id of the other lock of [group], if it holds this lock and another one. */
    private fun otherLockId(group: DualLockGroupDetail): String? {
        val id = lock.getID()
        return if (group.primaryDeviceId == id) group.devices.firstOrNull { it.deviceId != id }?.deviceId
        else group.primaryDeviceId.takeIf { primary -> primary.isNotEmpty() && group.devices.any { it.deviceId == id } }
    }

    private fun stateOf(group: DualLockGroupDetail?): ViewState {
        if (group == null) {
            return when {
                supportsPrimary && lock.hasBridge() -> ViewState.NotSetUpPrimaryLock
                supportsPrimary -> ViewState.NotSetUpBridgePrimaryLock
                lock.hasBridge() -> ViewState.NotSetUpSecondaryLock
                else -> ViewState.NotSetUpBridgeSecondaryLock
            }
        }
        val isPrimary = group.primaryDeviceId == lock.getID()
        val otherId = otherLockId(group)!!
        val other = lockRepository.lockFromDB(otherId)
        return when {
            other == null -> if (isPrimary) ViewState.NotFoundSecondaryLock else ViewState.NotFoundPrimaryLock
            !other.hasOwner(User.currentUser()) ->
                if (isPrimary) ViewState.NotOwnerForSecondaryLock(other.name) else ViewState.NotOwnerForPrimaryLock(other.name)
            isPrimary -> ViewState.SecondaryLinkedLockName(other.name, otherId)
            else -> ViewState.PrimaryLinkedLockName(other.name, otherId)
        }
    }

    private companion object {
        val LOG: Logger = LoggerFactory.getLogger(DualLockViewModel::class.java)
    }
}
