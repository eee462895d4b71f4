/*
 * Renders the tertiary help button. Each click logs a CompleteHelpClick analytics event with the
 * localized label, then calls the supplied onGetHelp callback.
 */
package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.brabefen.luna.analytics.setup.DeviceSetupAnalytic
import com.brabefen.luna.analytics.setup.lock.entrycode.CeresCompletePageEvents
import com.pelnetro.design.composables.button.PelneTroTertiaryButton

class HelpButtonContent(private val onGetHelp: () -> Unit) {
	@Composable
	fun content() {
		val helpButtonText = stringResource(R.string.complete_help_text)
		// Keyed on label and callback, so the handler is rebuilt only when the text or the
		// onGetHelp instance changes.
		val onClick = remember(helpButtonText, onGetHelp) {
			{
				//event logger for clicking
				DeviceSetupAnalytic.log(
					CeresCompletePageEvents.CompleteHelpClick(
						helpButtonText
					)
				)
				onGetHelp()
			}
		}

		PelneTroTertiaryButton(
			buttonText = helpButtonText,
			onClick = onClick
		)
	}
}
