/*
 * Callable that starts the add-devices screen with the fragment's house and system ids, then hides
 * the modal bottom sheet.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import androidx.compose.material.ModalBottomSheetState
import com.brabefen.luna.windowactuators.dashboard.WindowActuatorAddDevicesActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class OpenAddDevicesAction(
  private val fragment: WindowActuatorFragment,
  private val scope: CoroutineScope,
  private val state: ModalBottomSheetState
): () -> Unit {

  override fun invoke() {
    openAddDevicesAndHide()
  }

  private fun openAddDevicesAndHide() {
    fragment.startActivity(
      WindowActuatorAddDevicesActivity.createIntent(
        fragment.requireActivity(),
        fragment.houseId,
        fragment.systemId))
    // The activity is started before this coroutine is launched, so the screen opens even if
    // hiding the sheet is cancelled.
    scope.launch {
      state.hide()
    }
  }

}
