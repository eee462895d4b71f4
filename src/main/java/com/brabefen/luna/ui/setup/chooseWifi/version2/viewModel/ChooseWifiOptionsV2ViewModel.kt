/*
 * Drives the screen for choosing how a lock reaches Wi-Fi. On creation it loads the lock's Wi-Fi
 * options from the injected repository on the IO dispatcher and publishes the outcome as a
 * ViewState. The UI flattens a loaded model with getChooseWifiOptionsDataModel and sends taps back
 * through handleItemClick, which picks an existing-bridge or new-option state.
 * chooseExistingBridgeClicked looks a bridge up by id and publishes it. Every state goes through
 * one LiveData with postValue, so observers receive it on the main thread.
 */
package com.brabefen.luna.ui.setup.chooseWifi.version2.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.chooseWifiOptionsModel.ChooseWifiOptionsModel
import com.brabefen.luna.repository.bridge.BridgeRepository
import com.brabefen.luna.ui.setup.chooseWifi.version2.model.ChooseWifiOptionsDataModel
import com.brabefen.luna.utils.AuResult

import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.lifecycle.HiltViewModel

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch

@HiltViewModel(assistedFactory = ChooseWifiOptionsV2ViewModelFactory::class)
class ChooseWifiOptionsV2ViewModel @AssistedInject constructor(
    @Assisted val lockID: String?,
    @IODispatcher val ioDispatcher: CoroutineDispatcher,
    @Assisted val repository: ChooseWifiOptionsV2Repository,
    val bridgeRepository: BridgeRepository
) : ViewModel() {
    companion object {
        /**
         * Compared case-sensitively with an option's type in onNewWifiOptionClicked; any other
         * type, null included, leads to NewConnectClicked.
         */
        const val MODULE_IDENTIFIER = "module"
    }

    sealed class ViewState {
        data object ErrorLockIdNull : ViewState()
        data class ApiSuccess(val chooseWifiOptionsModel: ChooseWifiOptionsModel) : ViewState()
        data class ApiFailed(val error: Throwable) : ViewState()
        data class BridgeSelected(val bridge: Bridge) : ViewState()
        data class ExistingBridgeClicked(val chooseWifiOptionsModel: ChooseWifiOptionsModel) : ViewState()
        data object NewYaleModuleClicked : ViewState()
        data object NewConnectClicked : ViewState()
    }

    /**
     * postValue only schedules delivery, so two states posted in quick succession can collapse
     * into the later one before observers see them.
     */
    private val viewState = MutableLiveData<ViewState>()
    val viewStateLiveData: LiveData<ViewState>
        get() = viewState

    init {
        viewModelScope.launch (ioDispatcher) {
            // A null or empty id posts the error state and returns before the repository is
            // called.
            if (lockID.isNullOrEmpty()) {
                viewState.postValue(ViewState.ErrorLockIdNull)
                return@launch
            }
            // The smart cast from the check above lets the nullable lockID pass as a non-null
            // argument.
            val result = repository.getWifiOptions(lockID)
            when (result) {
                is AuResult.Success -> {
                    viewState.postValue(ViewState.ApiSuccess(result.value))
                }
                is AuResult.Failure -> {
                    viewState.postValue(ViewState.ApiFailed(result.error))
                }
            }
        }
    }

    fun onExistingBridgeClicked(chooseWifiOptionsModel: ChooseWifiOptionsModel) {
        viewState.postValue(ViewState.ExistingBridgeClicked(chooseWifiOptionsModel))
    }

    fun onNewWifiOptionClicked(currentDataModel:ChooseWifiOptionsDataModel) {
        if (currentDataModel.type.equals(MODULE_IDENTIFIER)){
             viewState.postValue(ViewState.NewYaleModuleClicked)
        } else {
            viewState.postValue(ViewState.NewConnectClicked)
        }
    }

    fun chooseExistingBridgeClicked(bridgeId: String) {
        viewModelScope.launch(ioDispatcher) {
            val bridge = bridgeRepository.getBridgeByBridgeID(bridgeId)
            // When the lookup returns null, nothing is posted and the screen's state stays as it
            // was.
            bridge?.let {
                viewState.postValue(ViewState.BridgeSelected(it))
            }
        }
    }

    /**
     * Puts new options first and existing ones after. New entries carry a name but no device id,
     * and existing entries carry a bridge id but no name. For example, 2 new and 1 existing option
     * give 3 items, with the existing bridge at index 2. handleItemClick relies on this null
     * device id to tell the two kinds apart.
     */
    fun getChooseWifiOptionsDataModel(chooseWifiOptionsModel: ChooseWifiOptionsModel): List<ChooseWifiOptionsDataModel> {
        val list = mutableListOf<ChooseWifiOptionsDataModel>()

        for (newWifiOptionModel in chooseWifiOptionsModel.newWifiOptions) {
            list.add(
                ChooseWifiOptionsDataModel(
                    newWifiOptionModel.name,
                    newWifiOptionModel.type,
                    null
                )
            )
        }

        for (existingWifiOptionModel in chooseWifiOptionsModel.existingWifiOptions) {
            list.add(
                ChooseWifiOptionsDataModel(
                    null,
                    existingWifiOptionModel.type,
                    existingWifiOptionModel.existingBridgeId
                )
            )
        }
        return list
    }

    fun handleItemClick(
        currentDataModel: ChooseWifiOptionsDataModel,
        chooseWifiOptionsModel: ChooseWifiOptionsModel
    ) {
        // Items with a device id refer to an existing bridge
        if (!currentDataModel.deviceId.isNullOrEmpty()) {
            // The state carries the whole options model rather than the tapped item.
            onExistingBridgeClicked(chooseWifiOptionsModel)
        } else {
            // Items with a null or empty device id land here.
            onNewWifiOptionClicked(currentDataModel)
        }
    }

}
