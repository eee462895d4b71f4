/*
 * Reads the lock's policy on the IO dispatcher when created and posts the option rows with the
 * stored manager checked. Each tap re-emits the rows with the tapped option checked, and Save is
 * enabled only when that option differs from the stored one. processUserConfirmation sends the
 * choice to the enrollment repository and posts SaveComplete with the next step, or with an API
 * error state. Taps and saves do nothing until the policy read has succeeded.
 */
package com.brabefen.luna.ui.settings.enrollment.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.R
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.repository.LockPolicyRepository
import com.brabefen.luna.ui.settings.enrollment.model.EntryCodeManagementType
import com.brabefen.luna.ui.settings.enrollment.model.EntryCodeManagementTypeOptions
import com.brabefen.luna.ui.settings.enrollment.model.ModuleConfigViewState
import com.brabefen.luna.ui.settings.enrollment.repository.ModuleEnrollmentRepository
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.quabevan.network.ApiSuccessResponse
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * Who manages a lock's entry codes, as the lock's policy holds it: the app (the policy's
 * entryCodeManagementEnabled, true when unset) or an outside system through the module. A save
 * records the chosen manager; handing the codes to an outside system then clears them from the lock.
 */
@HiltViewModel(assistedFactory = EntryCodeManagementOptionsViewModelFactory::class)
class EntryCodeManagementOptionsViewModel @AssistedInject constructor(
    @Assisted private val parentViewState: ModuleConfigViewState.EntryCodeManagementOptions,
    @ApplicationContext private val context: Context,
    private val lockPolicyRepository: LockPolicyRepository,
    private val moduleEnrollmentRepository: ModuleEnrollmentRepository,
    @IODispatcher private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    /**
     * States of the options screen; SaveComplete and FailureFetchingOptions each carry the
     * ModuleConfigViewState the screen goes on to.
     */
    sealed class EntryCodeManagementOptionsViewState {
        /**
         * The rows to draw, whether Save may be pressed, and the option currently checked.
         */
        data class OptionFetched(
            val entryCodeManagementTypes: List<EntryCodeManagementType>,
            val saveEnabled: Boolean,
            val currentActive: EntryCodeManagementTypeOptions,
        ) : EntryCodeManagementOptionsViewState()

        data class SaveComplete(val moduleConfigViewState: ModuleConfigViewState) : EntryCodeManagementOptionsViewState()

        data class FailureFetchingOptions(val moduleConfigViewState: ModuleConfigViewState) :
            EntryCodeManagementOptionsViewState()
    }

    /**
     * Starts as Processing, so the screen shows progress until the policy read posts its result.
     */
    private val viewStateData = MutableLiveData<ViewModelResult<EntryCodeManagementOptionsViewState>>(
        ViewModelResult.Processing.forEvent()
    )
    val viewState: LiveData<ViewModelResult<EntryCodeManagementOptionsViewState>>
        get() = viewStateData

    /** The manager the policy holds, once read. */
    private var saved: EntryCodeManagementTypeOptions? = null
    /**
     * The option checked on screen and the one a save sends; it is null until the policy has been
     * read.
     */
    private var selected: EntryCodeManagementTypeOptions? = null

    init {
        viewModelScope.launch(dispatcher) {
            when (val policy = lockPolicyRepository.getLockPolicy(parentViewState.lockId)) {
                is AuResult.Success -> {
                    // Only an explicit false means an outside system; true and null both give
                    // YALE, so entryCodeManagementEnabled = null yields YALE.
                    val option = if (policy.value.entryCodeManagementEnabled == false) {
                        EntryCodeManagementTypeOptions.EXTERNALSYSTEM
                    } else {
                        EntryCodeManagementTypeOptions.YALE
                    }
                    saved = option
                    selected = option
                    // postValue is used because this runs on the IO dispatcher, where setValue is
                    // not allowed.
                    viewStateData.postValue(ViewModelResult.Success.forEvent(fetched(option)))
                }
                is AuResult.Failure -> viewStateData.postValue(
                    ViewModelResult.Success.forEvent(
                        EntryCodeManagementOptionsViewState.FailureFetchingOptions(apiError())
                    )
                )
            }
        }
    }

    fun processItemClick(option: EntryCodeManagementTypeOptions) {
        // After a failed policy read, saved stays null, so taps never change the rows.
        if (saved == null) return
        selected = option
        // setValue is used, so this must be called on the main thread.
        viewStateData.value = ViewModelResult.Success.forEvent(fetched(option))
    }

    /** Records the chosen manager; moving the codes to an outside system clears them from the lock next. */
    fun processUserConfirmation() {
        // With no successful policy read there is nothing to save, and the call returns without
        // showing progress.
        val option = selected ?: return
        viewStateData.value = ViewModelResult.Processing.forEvent()
        viewModelScope.launch(dispatcher) {
            // The flag is true for YALE and false for an outside system, the same meaning init
            // gives the policy's flag.
            val response = moduleEnrollmentRepository.updateEntryCodeManagementSelection(
                option == EntryCodeManagementTypeOptions.YALE,
                parentViewState.lockId
            )
            val next = when {
                // Any response other than ApiSuccessResponse becomes an API error state; the next
                // step is chosen only after success.
                response !is ApiSuccessResponse -> apiError()
                // Choosing the outside system leads to ClearEntryCodes for this lock; keeping YALE
                // returns to ModuleSettings.
                option == EntryCodeManagementTypeOptions.EXTERNALSYSTEM ->
                    ModuleConfigViewState.ClearEntryCodes(parentViewState.lockId)
                else -> ModuleConfigViewState.ModuleSettings(parentViewState.lockId)
            }
            viewStateData.postValue(
                ViewModelResult.Success.forEvent(EntryCodeManagementOptionsViewState.SaveComplete(next))
            )
        }
    }

    /**
     * Builds one row per enum value in declaration order, each with the check icon and marked when
     * it is active. With saved YALE, active EXTERNALSYSTEM gives saveEnabled = true, and active
     * YALE gives false.
     */
    private fun fetched(active: EntryCodeManagementTypeOptions) = EntryCodeManagementOptionsViewState.OptionFetched(
        entryCodeManagementTypes = EntryCodeManagementTypeOptions.values().map {
            EntryCodeManagementType(context.getString(label(it)), R.drawable.ic_check, it == active, it)
        },
        saveEnabled = active != saved,
        currentActive = active,
    )

    /**
     * The when is exhaustive over the enum, so a new option will not compile until it has a label
     * here.
     */
    private fun label(option: EntryCodeManagementTypeOptions) = when (option) {
        EntryCodeManagementTypeOptions.YALE -> R.string.m3_entry_code_management_types_yale
        EntryCodeManagementTypeOptions.EXTERNALSYSTEM -> R.string.m3_entry_code_management_types_external_system
    }

    private fun apiError() =
        ModuleConfigViewState.ErrorState(parentViewState.lockId, ModuleConfigViewState.ModuleEnrollmentErrors.API_ERROR)
}
