/*
 * Registers two locks as a dual-lock group on the server and replaces the group's rules with rules
 * built from three constructor flags. Setup starts in init and runs as a chain of suspend calls.
 * It reads the primary lock from the local database, finds or creates a group, adds the secondary
 * lock if it is missing, deletes the old rules and sets the new ones. Each step calls the next,
 * and an empty or error response posts a Failure event and ends the chain. The steps share one
 * LiveData for results and the groupId field, which is assigned before any step that sends it.
 */
package com.brabefen.luna.ui.settings.dualLock.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.Lock
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.settings.dualLock.model.DeviceDetailSetInput
import com.brabefen.luna.ui.settings.dualLock.model.DualLockDeviceDetail
import com.brabefen.luna.ui.settings.dualLock.model.DualLockDeviceType
import com.brabefen.luna.ui.settings.dualLock.model.DualLockEventType
import com.brabefen.luna.ui.settings.dualLock.model.GroupType
import com.brabefen.luna.ui.settings.dualLock.model.RuleDetailSetInput
import com.brabefen.luna.ui.settings.dualLock.repository.DualLockRepository
import com.brabefen.luna.utils.AuResult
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
 * Hilt builds this through the assisted factory: the two lock ids and the three flags come from
 * the caller, while the repositories and the dispatcher are injected.
 */
@HiltViewModel(assistedFactory = RegisterDualLockFragmentViewModelFactory::class)
class RegisterDualLockFragmentViewModel @AssistedInject constructor(
    @Assisted("primaryDualLockId") private val primaryDualLockId: String,
    @Assisted("secondaryDualLockId") private val secondaryDualLockId: String,
    @Assisted("unLockTogether") private val unlockTogether: Boolean,
    @Assisted("lockTogether") private val lockTogether: Boolean,
    @Assisted("secureLockTogether") private val secureLockTogether: Boolean,
    private val dualLockRepository: DualLockRepository,
    private val lockRepository: LockRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher
) : ViewModel() {
    /**
     * Has a single success state, posted only once the new rules have been set; failures travel as
     * ViewModelResult.Failure instead.
     */
    sealed class ViewState {
        object RegisterDualLockSuccess : ViewState()
    }

    //region Properties
    private var viewStateData : MutableLiveData<ViewModelResult<ViewState>> = MutableLiveData()
    /**
     * Exposes the mutable backing data as read-only LiveData, so only this class posts results.
     */
    val viewState : LiveData<ViewModelResult<ViewState>>
        get() = viewStateData

    /**
     * Holds the primary lock read from the database; if it is not found, registration stops before
     * any network call.
     */
    private var lock: Lock? = null
    /**
     * Is assigned at either of the two places that call fetchDualLockDevices, so every later step
     * that sends it finds it set; reading it earlier would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var groupId: String

    //endregion

    init {
        // Starts the whole registration as soon as the ViewModel is created; the method is public,
        // so calling it again re-runs the full chain.
        registerDualLockInitProperties()
    }

    /**
     * Register Dual Lock
     * add secondary dual lock to group
     */
    private suspend fun addDualLockDevice() {
        // Sends only the secondary lock; the primary lock is not part of this list.
        val deviceDetailSetInput = arrayListOf(
            DeviceDetailSetInput(
                secondaryDualLockId,
                DualLockDeviceType.LOCK.value
            )
        )
        // On success this goes on to rule deletion, the same step that follows when the secondary
        // lock is already in the group.
        when (val result = dualLockRepository.setDualLockDevices(groupId, deviceDetailSetInput)) {
            is AuResult.Success -> {
                LOG.debug("add dual lock device success")
                deleteDualLockRules()
            }
            is AuResult.Failure -> {
                // Surfaces the repository's own error message as the failure text.
                viewStateData.postValue(
                    ViewModelResult.Failure.forEvent(result.error.message)
                )
            }
        }
    }

    /**
     * Register Dual Lock
     * create dual lock group.
     */
    private suspend fun createDualLockGroup() {
        // Is reached only when the group lookup returned no group with a non-empty id; the primary
        // lock becomes the new group's initial device.
        when (val response = dualLockRepository.setDualLockGroup(
            kevoDeviceId = primaryDualLockId,
            initialDeviceType = DualLockDeviceType.LOCK.value,
            groupType = GroupType.DUALLOCKS.value
        )) {
            is ApiSuccessResponse -> {
                val dualLockGroupId = response.body.group.dualLockGroupId
                // An id that is null or empty is treated as failure, because every later call is
                // keyed by the group id.
                if (dualLockGroupId.isNullOrEmpty()) {
                    viewStateData.postValue(
                        ViewModelResult.Failure.forEvent(
                            "create dual lock group fail group id is null or empty"
                        )
                    )
                } else {
                    // Stores the id before fetching devices, because every later step reads
                    // groupId.
                    groupId = dualLockGroupId
                    fetchDualLockDevices()
                }
            }
            is ApiEmptyResponse -> {
                viewStateData.postValue(
                    ViewModelResult.Failure.forEvent("create group api response empty")
                )
            }
            is ApiErrorResponse -> {
                LOG.error("create dual lock group throw error: ${response.message}")
                viewStateData.postValue(
                    ViewModelResult.Failure.forEvent(response.message)
                )
            }
        }
    }

    /**
     * create dual lock rule set inputs
     */
    private fun buildRuleDetailSetInputs(): ArrayList<RuleDetailSetInput> {
        // Builds the rules from the three flags. For example, lockTogether=true,
        // unlockTogether=true and secureLockTogether=false give three rules: LOCK
        // primary→secondary, LOCK secondary→primary and UNLOCK primary→secondary. With all flags
        // false the list is empty and is still sent.
        val rules = arrayListOf<RuleDetailSetInput>()
        if (lockTogether) {
            rules.add(
                RuleDetailSetInput(
                    primaryDualLockId,
                    secondaryDualLockId,
                    DualLockEventType.LOCK.value,
                    DualLockEventType.LOCK.value,
                    DualLockDeviceType.LOCK.value,
                    DualLockDeviceType.LOCK.value
                )
            )
            // Is the reverse direction, so locking either lock locks the other.
            rules.add(
                RuleDetailSetInput(
                    secondaryDualLockId,
                    primaryDualLockId,
                    DualLockEventType.LOCK.value,
                    DualLockEventType.LOCK.value,
                    DualLockDeviceType.LOCK.value,
                    DualLockDeviceType.LOCK.value
                )
            )
        }

        // Unlock adds a single rule, in the primary→secondary direction only, unlike lock and
        // secure.
        if (unlockTogether) {
            rules.add(
                RuleDetailSetInput(
                    primaryDualLockId,
                    secondaryDualLockId,
                    DualLockEventType.UNLOCK.value,
                    DualLockEventType.UNLOCK.value,
                    DualLockDeviceType.LOCK.value,
                    DualLockDeviceType.LOCK.value
                )
            )
        }

        if (secureLockTogether) {
            rules.add(
                RuleDetailSetInput(
                    primaryDualLockId,
                    secondaryDualLockId,
                    DualLockEventType.SECURE.value,
                    DualLockEventType.SECURE.value,
                    DualLockDeviceType.LOCK.value,
                    DualLockDeviceType.LOCK.value
                )
            )
            // Is the reverse direction for secure, matching the lock pair.
            rules.add(
                RuleDetailSetInput(
                    secondaryDualLockId,
                    primaryDualLockId,
                    DualLockEventType.SECURE.value,
                    DualLockEventType.SECURE.value,
                    DualLockDeviceType.LOCK.value,
                    DualLockDeviceType.LOCK.value
                )
            )
        }

        return rules
    }

    /**
     * Register Dual Lock
     * fetch dual lock devices
     */
    private suspend fun fetchDualLockDevices() {
        if (groupId.isEmpty()) {
            viewStateData.postValue(
                ViewModelResult.Failure.forEvent("group id is null or empty")
            )
        }
        when (val response = dualLockRepository.getDualLockDevicesByGroup(groupId)) {
            is ApiSuccessResponse -> {
                val deviceList = response.body.devices
                LOG.debug("get dual lock device success")
                // Skips the add call when the secondary lock is already a non-primary member, so
                // running registration again does not add the device twice.
                if (hasSecondaryDevice(deviceList)) {
                    deleteDualLockRules()
                } else {
                    addDualLockDevice()
                }
            }
            is ApiEmptyResponse -> {
                viewStateData.postValue(
                    ViewModelResult.Failure.forEvent("get devices api response empty")
                )
            }
            is ApiErrorResponse -> {
                LOG.error("get dual lock device throw error: ${response.message}")
                viewStateData.postValue(
                    ViewModelResult.Failure.forEvent(response.message)
                )
            }
        }
    }

    /**
     * Register dual lock
     * delete old rules
     */
    private suspend fun deleteDualLockRules() {
        // Clears the existing rules before setting new ones, so the group ends up with only the
        // rules built from the current flags.
        when (val response = dualLockRepository.getDualLockRulesByGroup(groupId)) {
            is ApiSuccessResponse -> {
                val rules = response.body.ruleList
                // With no old rules there is nothing to delete, so the new rules are set at once.
                if (rules.isEmpty()) {
                    setDualLockRules()
                    return
                }

                var deleteFailed = false
                rules.forEach {
                    // A rule whose id is null or empty is skipped, and return@forEach moves on to
                    // the next rule.
                    it.ruleId?.let { ruleId ->
                        if (ruleId.isEmpty()) return@forEach
                        // Deletes the rules one at a time, in order. A failure does not stop the
                        // loop, so two failed deletions post two failure events.
                        when (dualLockRepository.deleteDualLockRules(groupId, ruleId)) {
                            is AuResult.Success -> Unit
                            is AuResult.Failure -> {
                                deleteFailed = true
                                viewStateData.postValue(
                                    ViewModelResult.Failure.forEvent("delete rule error")
                                )
                            }
                        }
                    }
                }
                // Sets new rules only if every deletion succeeded; after any failure the chain
                // ends here.
                if (!deleteFailed) {
                    setDualLockRules()
                }
            }
            is ApiEmptyResponse -> {
                viewStateData.postValue(
                    ViewModelResult.Failure.forEvent("get rule api response empty")
                )
            }
            is ApiErrorResponse -> {
                LOG.error("get dual lock rule throw error: ${response.message}")
                viewStateData.postValue(
                    ViewModelResult.Failure.forEvent(response.message)
                )
            }
        }
    }

    /**
     * check if there's secondary dual device
     */
    private fun hasSecondaryDevice(deviceList: List<DualLockDeviceDetail>) =
        deviceList.any { !it.isPrimaryDevice && it.deviceId == secondaryDualLockId }

    /**
     * Register Dual Lock
     * set dual lock rules
     */
    private suspend fun setDualLockRules() {
        // Rebuilds the list from the constructor flags on each call.
        val rules = buildRuleDetailSetInputs()

        when (val response = dualLockRepository.setDualLockRulesByGroup(groupId, rules)) {
            is ApiSuccessResponse -> {
                // Is the only place a success result is posted.
                viewStateData.postValue(
                    ViewModelResult.Success.forEvent(ViewState.RegisterDualLockSuccess)
                )
            }
            is ApiEmptyResponse -> {
                viewStateData.postValue(
                    ViewModelResult.Failure.forEvent("set rule api response empty")
                )
            }
            is ApiErrorResponse -> {
                viewStateData.postValue(
                    ViewModelResult.Failure.forEvent(response.message)
                )
            }
        }
    }

    fun registerDualLockInitProperties() {
        // Uses value rather than postValue so that observers see the processing state before the
        // coroutine starts; the background steps use postValue because they run on the injected
        // dispatcher.
        viewStateData.value = ViewModelResult.Processing.forInitialization(0f)
        viewModelScope.launch(dispatcher) {
            // A null result posts an initialization failure, and return@launch ends the coroutine
            // before the group lookup.
            lockRepository.lockFromDB(primaryDualLockId)?.let {
                lock = it
            } ?: run {
                viewStateData.postValue(
                    ViewModelResult.Failure.forInitialization("Unable to fetch Dual Lock null")
                )
                return@launch
            }

            // Looks up groups of the dual-locks type for the primary lock, with the lock as
            // initial device type.
            when (val response = dualLockRepository.getDualLockGroup(
                kevoDeviceId = primaryDualLockId,
                initialDeviceType = DualLockDeviceType.LOCK,
                groupType = GroupType.DUALLOCKS
            )) {
                is ApiSuccessResponse -> {
                    // An empty list, or a list in which every group id is empty, leads to creating
                    // a new group.
                    if (response.body.groupList.isNotEmpty()) {
                        // Picks the first group with a non-empty id; for the ids "", "g1" and "g2"
                        // it picks "g1".
                        val group = response.body.groupList.firstOrNull {
                            it.dualLockGroupId.isNotEmpty()
                        }
                        if (group == null) {
                            createDualLockGroup()
                        } else {
                            groupId = group.dualLockGroupId
                            fetchDualLockDevices()
                        }
                    } else {
                        createDualLockGroup()
                    }
                }
                is ApiEmptyResponse -> {
                    viewStateData.postValue(
                        ViewModelResult.Failure.forEvent(
                            "get group api response empty"
                        )
                    )
                }
                is ApiErrorResponse -> {
                    LOG.error("get dual lock group throw error: ${response.message}")
                    viewStateData.postValue(
                        ViewModelResult.Failure.forEvent(response.message)
                    )
                }
            }

        }
    }

    companion object {
        /**
         * One logger is shared by all instances and used for debug and error output across the
         * steps.
         */
        val LOG: Logger = LoggerFactory.getLogger(RegisterDualLockFragmentViewModel::class.java)
    }
}
