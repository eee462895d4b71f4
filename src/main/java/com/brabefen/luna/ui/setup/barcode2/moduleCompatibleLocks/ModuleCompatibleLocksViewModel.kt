/*
 * Fetches the lock models compatible with one module as soon as the view model is created, and
 * reports the outcome to observers as a ViewState through LiveData. The module serial number is
 * the lookup key, and the universal device id is used when the serial is null or empty. With
 * neither, an invalid-serial state is posted and nothing is fetched. A separate list, filled by
 * callers through setCompatibleLocksList, backs compatibleLockList.
 */
package com.brabefen.luna.ui.setup.barcode2.moduleCompatibleLocks

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.ui.setup.barcode2.models.CompatibleLocksModel
import com.brabefen.luna.utils.AuResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ModuleCompatibleLocksViewModel(val moduleSerialNumber: String?,
    val universalDeviceId: String?,
                                     val ioDispatcher: CoroutineDispatcher,
                                     val moduleCompatibleLocksRepository: ModuleCompatibleLocksRepository
) : ViewModel() {


    companion object {
        val LOG: Logger = LoggerFactory.getLogger(ModuleCompatibleLocksViewModel::class.java.simpleName)
        const val ASSURED_LOCK_IDENTIFIER = "Assure Lock"
    }


    private var mutableViewState = MutableLiveData<ViewState>()
    val viewState: LiveData<ViewState>
        get() = mutableViewState

    var selectedLockModel: CompatibleLocksModel? = null

    private var compatibleLocks: MutableList<CompatibleLocksModel>? = null


    init {
        // The fetch never reads compatibleLocks, so assigning it after the launch does not affect
        // the fetch.
        loadCompatibleLocks()
        compatibleLocks = mutableListOf()
    }


    fun loadCompatibleLocks() {
        // The work runs on ioDispatcher, off the main thread, so every state change uses postValue
        // rather than setValue.
        viewModelScope.launch(ioDispatcher) {
            // Without a module serial number, fall back to the universal device id
            val result = if (moduleSerialNumber.isNullOrEmpty()) {
                if (!universalDeviceId.isNullOrEmpty())
                    moduleCompatibleLocksRepository.fetchModuleCompatibleLocksResponse(universalDeviceId)
                else{
                    mutableViewState.postValue(ViewState.InvalidModuleSerialNumber(Throwable(" Module Serial Number is empty")))
                    return@launch
                }
            } else {
                moduleCompatibleLocksRepository.fetchModuleCompatibleLocksResponse(moduleSerialNumber)
            }
                when (result) {
                is AuResult.Success -> {
                    // Entries without a lockID are dropped. For example, three results with one
                    // null lockID post ApiSuccess with two entries, and if all three are null,
                    // NoCompatibleLocksFound is posted instead.
                    val compatibleLocksList = result.value.filter {
                        it.lockID != null
                    }
                    if (compatibleLocksList.isEmpty()) {
                        this@ModuleCompatibleLocksViewModel.mutableViewState.postValue(ViewState.NoCompatibleLocksFound)
                      LOG.debug("No compatible locks in home")

                    } else {
                        mutableViewState.postValue(ViewState.ApiSuccess(compatibleLocksList))
                    }
                }
                is AuResult.Failure -> {
                    mutableViewState.postValue(ViewState.ApiFailed(result.error))
                }
            }
        }
    }

    val compatibleLockList: List<CompatibleLocksModel>
        get() = compatibleLocks ?: mutableListOf()

    fun setCompatibleLocksList(compatibleLocks: MutableList<CompatibleLocksModel>) {
        // Appends rather than replaces, so calling this twice with the same list duplicates every
        // entry.
        this.compatibleLocks?.addAll(compatibleLocks)
    }


    sealed class ViewState {
        data class ApiSuccess(val compatibleLocksList: List<CompatibleLocksModel>) : ViewState()
        data class ApiFailed(val error: Throwable) : ViewState()
        data class InvalidModuleSerialNumber(val error: Throwable) : ViewState()
        data object NoCompatibleLocksFound : ViewState()
    }
}
