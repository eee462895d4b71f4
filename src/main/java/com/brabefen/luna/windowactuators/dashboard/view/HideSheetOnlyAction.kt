/*
 * Callable that dismisses the modal bottom sheet by launching the suspending hide() on the given
 * scope, so invoke() returns without waiting.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import androidx.compose.material.ModalBottomSheetState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class HideSheetOnlyAction(
  private val scope: CoroutineScope,
  private val state: ModalBottomSheetState
): () -> Unit {

  override fun invoke() {
    launchHide()
  }

  private fun launchHide() {
    scope.launch {
      state.hide()
    }
  }

}
