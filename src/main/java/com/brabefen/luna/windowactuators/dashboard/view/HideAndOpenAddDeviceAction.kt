/*
 * Callable that hides the modal bottom sheet and then opens the add-device screen from the
 * fragment's activity, both inside one coroutine on the given scope.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import androidx.compose.material.ModalBottomSheetState
import com.brabefen.luna.ui.setup.reskin.AddDeviceActivityReskinned
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class HideAndOpenAddDeviceAction(
  private val scope: CoroutineScope,
  private val state: ModalBottomSheetState,
  private val fragment: WindowActuatorFragment
): () -> Unit {

  override fun invoke() {
    launchHideAndOpen()
  }

  private fun launchHideAndOpen() {
    scope.launch {
      state.hide()
        // This runs only after the suspending hide() returns, so the new activity starts once the
        // sheet is dismissed.
        fragment.requireActivity().startActivity(
          AddDeviceActivityReskinned.createIntent(
            fragment.requireActivity(),
        ))
    }
  }

}
