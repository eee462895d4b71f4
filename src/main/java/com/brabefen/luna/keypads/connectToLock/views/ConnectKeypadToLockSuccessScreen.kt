/*
 * Shows the success step after a keypad is connected to a lock: an information screen with one
 * continue button that passes control back through onContinueClicked.
 */
package com.brabefen.luna.keypads.connectToLock.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.ui.common.SingleButtonInformationScreen

@Composable
fun ConnectKeypadToLockSuccessScreen(
    onContinueClicked: () -> Unit,
    response: SetupResourcesResponse?
) {
  SingleButtonInformationScreen(
      stringResource(R.string.lockConnected),
      infoMessage = stringResource(R.string.pandoraKeypadConnected),
      primaryButtonText = stringResource(R.string.continueButton),
      productImageUrl = response?.deviceBrandedImageURL,
      onPrimaryButtonClick = onContinueClicked
  )
}
