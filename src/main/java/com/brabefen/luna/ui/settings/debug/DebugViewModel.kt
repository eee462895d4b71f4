/*
 * Backs a debug settings screen by exposing debug flags and the stored firmware-update ignore list
 * as one state flow, and by writing changes back on the injected IO dispatcher. State stays Init
 * until getDebugModeData runs. That method first loads the two flags into Success, then merges in
 * the ignore list as JSON text from a data-store flow. The save and clear methods only write to
 * storage. A cleared list reaches the screen through that flow, while flag changes show up only
 * after another load.
 */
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
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString

@HiltViewModel
class DebugViewModel @Inject constructor(
  @IODispatcher private val dispatcher: CoroutineDispatcher,
  private val debugModeManager: DebugModeManager,
  private val otaUpgradeDataStoreManager: OTAUpgradeDataStoreManager,
) : ViewModel() {

  /**
   * Init means no load has finished; Success keeps the ignore list null until the flow merges a
   * non-empty list.
   */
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

  /**
   * Each call starts another load and another collector, and both live until viewModelScope is
   * cancelled.
   */
  fun getDebugModeData() {
    val baseStateJob = viewModelScope.launch(dispatcher) {
      val upgradeMode = debugModeManager.getUpgradeCheckMode()
      // This replaces the whole state; the list is copied in afterwards by the flow below.
      mutableUiState.value = ViewState.Success(
        upgradeCheckMode = upgradeMode == UpgradeCheckMode.ENABLE_CHECK,
        accountSetupV2Disabled = debugModeManager.isAccountSetupV2Disabled("2025.3.0"),
      )
    }

    // Show the firmware ignore list as pretty-printed JSON once the base state is loaded
    otaUpgradeDataStoreManager.firmwareUpdateIgnoreListFlow
      .onStart { baseStateJob.join() }
      .onEach {
        // Collection waits for the base state load, so the state is Init here only if that load
        // did not finish.
        when (val uiState = mutableUiState.value) {
          is ViewState.Init -> {}
          is ViewState.Success -> {
            // copy keeps the loaded flags and swaps only the list text, so each emission replaces
            // the previous text.
            mutableUiState.value = uiState.copy(
              firmwareUpdateIgnoreList =
              if (it.isEmpty()) {
                // An empty list becomes null rather than encoded JSON.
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
      // The boolean maps to the enum that the load compares against, so true reads back as true.
      if (enable) {
        debugModeManager.saveUpgradeCheckMode(UpgradeCheckMode.ENABLE_CHECK)
      } else {
        debugModeManager.saveUpgradeCheckMode(UpgradeCheckMode.DISABLE_CHECK)
      }
    }
  }

  /**
   * uiState keeps the old flag until getDebugModeData runs again.
   */
  fun saveAccountSetupV2DisabledFlag(disable: Boolean) {
    viewModelScope.launch(dispatcher) {
      debugModeManager.saveAccountSetupV2DisabledFlag(disable)
    }
  }
}
