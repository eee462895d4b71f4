/*
 * Restarts the failed update in the view model, then pops the current screen after a 200 ms pause.
 */
package com.brabefen.luna.ui.setup.lock.ota

import androidx.navigation.NavHostController
import com.brabefen.luna.ui.setup.lock.LockUpdateViewModel
import kotlinx.coroutines.delay

suspend fun retryAfterErrorEffect(model: LockUpdateViewModel, controller: NavHostController) {
	model.startAgainAfterItFailed()
	delay(200)
	controller.popBackStack()
}
