package com.brabefen.luna.ui.settings.debug

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.datastore.OTAUpgradeDataStoreManager
import com.brabefen.luna.model.UpgradeCheckMode
import com.brabefen.luna.model.ota.FirmwareUpdateIgnoreInfo
import com.brabefen.luna.system.debug.DebugModeManager
import com.brabefen.luna.utils.ktserialization.JsonUtil
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString

@HiltViewModel
class DebugViewModel @Inject constructor(
  @IODispatcher private val dispatcher: CoroutineDispatcher,
  private val debugModeManager: DebugModeManager,
  private val otaUpgradeDataStoreManager: OTAUpgradeDataStoreManager,
) : ViewModel() {

  sealed interface ViewState {
    data object Init : ViewState

    data class Success(
      val upgradeCheckMode: Boolean,
      val accountSetupV2Disabled: Boolean,
      val firmwareUpdateIgnoreList: String? = null,
    ) : ViewState
  }

  private val mutableUiState = MutableStateFlow<ViewState>(ViewState.Init)
  val uiState: StateFlow<ViewState> = mutableUiState.asStateFlow()

  fun getDebugModeData() {
    // The debug mode reads run on the injected IO dispatcher, off the main thread.
    viewModelScope.launch(dispatcher) {
      val upgradeMode = debugModeManager.getUpgradeCheckMode()
      // This replaces the whole state, so a list copied in by an earlier emission goes back to
      // null until the flow emits again.
      mutableUiState.value = ViewState.Success(
        upgradeCheckMode = upgradeMode == UpgradeCheckMode.ENABLE_CHECK,
        accountSetupV2Disabled = debugModeManager.isAccountSetupV2Disabled("2025.3.0"),
      )
    }

    // Show the firmware ignore list as pretty-printed JSON once the base state is loaded
    otaUpgradeDataStoreManager.firmwareUpdateIgnoreListFlow
      .onEach {
        // An emission that arrives while the state is still Init is dropped rather than replayed,
        // so the ignore list stays hidden until the flow emits again after Success is set.
        when (val uiState = mutableUiState.value) {
          is ViewState.Init -> {}
          is ViewState.Success -> {
            // copy keeps both toggle values and changes only the list text.
            mutableUiState.value = uiState.copy(
              firmwareUpdateIgnoreList =
              if (it.isEmpty()) {
                null
              } else {
                JsonUtil.prettyJson.encodeToString(it)
              }
            )
          }
        }
      }
      .launchIn(viewModelScope)
  }

  fun clearFirmwareUpdateIgnoreList() {
    viewModelScope.launch(dispatcher) {
      otaUpgradeDataStoreManager.clearFirmwareUpdateIgnoreList()
    }
  }

  fun saveUpgradeCheckMode(enable: Boolean) {
    viewModelScope.launch(dispatcher) {
      if (enable) {
        debugModeManager.saveUpgradeCheckMode(UpgradeCheckMode.ENABLE_CHECK)
      } else {
        debugModeManager.saveUpgradeCheckMode(UpgradeCheckMode.DISABLE_CHECK)
      }
    }
  }

  fun saveAccountSetupV2DisabledFlag(disable: Boolean) {
    viewModelScope.launch(dispatcher) {
      debugModeManager.saveAccountSetupV2DisabledFlag(disable)
    }
  }
}
