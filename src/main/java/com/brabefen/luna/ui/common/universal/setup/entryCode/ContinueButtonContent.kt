/*
 * Renders the primary continue button. Each click first logs a CompleteContinueClick analytics
 * event carrying the localized button text, then calls the supplied onContinue callback.
 */
package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.brabefen.luna.analytics.setup.DeviceSetupAnalytic
import com.brabefen.luna.analytics.setup.lock.entrycode.CeresCompletePageEvents
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

class ContinueButtonContent(private val onContinue: () -> Unit) {
	@Composable
	fun content() {
		val continueButtonText = stringResource(R.string.setup_lunavadre_ble_pair_dialog_button_continue)
		// Keyed on the text and the callback, so recompositions reuse one lambda until either
		// changes; a new onContinue instance yields a fresh handler rather than calling a stale
		// one.
		val onClick = remember(continueButtonText, onContinue) {
			{
				//event logger for clicking
				DeviceSetupAnalytic.log(
					CeresCompletePageEvents.CompleteContinueClick(
						continueButtonText
					)
				)
				// Runs only after logging, so the event is recorded before any work the callback
				// does.
				onContinue()
			}
		}


		PelneTroPrimaryButton(
			buttonText = continueButtonText,
			onClick = onClick
		)
	}
}
