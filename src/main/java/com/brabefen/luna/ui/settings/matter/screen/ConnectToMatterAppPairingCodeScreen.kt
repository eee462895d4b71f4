/*
 * Shows a Matter pairing code during setup and lets the user copy it. The stateful entry point
 * collects the commissioning info from the view model and passes only its pairing code to a
 * stateless screen. The stateless screen renders the code, a copy button and a Next button.
 * Copying runs in a coroutine scoped to the composition: it writes the code to the clipboard, sets
 * a local copied flag, and on API 32 or lower shows a short snackbar. Back and Next are handed
 * straight to the caller's callbacks.
 */
package com.brabefen.luna.ui.settings.matter.screen

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Scaffold
import androidx.compose.material.SnackbarDuration
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.sp
import com.brabefen.luna.R
import com.brabefen.luna.ui.settings.matter.extension.formatPairingCode
import com.brabefen.luna.ui.settings.matter.viewmodel.MatterViewModel
import com.brabefen.luna.utils.BrabeFenUtils
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.PelneTroVerticalSpacer28
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainFontFamilies
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.launch
import unnamed.PelneTroSnackBarHost

@Composable
fun ConnectToMatterAppPairingCodeScreen(
   viewModel: MatterViewModel,
   onBackPressed: () -> Unit,
   onNext: () -> Unit
) {
   // collectAsState recomposes the stateless screen whenever the view model emits new
   // commissioning info, so the displayed and copied code always follow the latest value.
   val commissioningInfo by viewModel.matterCommissioningInfo.collectAsState()
   ConnectToMatterAppPairingCodeStatelessScreen(
      pairingCode = commissioningInfo.pairingCode,
      onBackPressed = onBackPressed,
      onNext = onNext
   )
}


@Composable
fun ConnectToMatterAppPairingCodeStatelessScreen(
   pairingCode: String,
   onBackPressed: () -> Unit,
   onNext: () -> Unit
) {

   // Remembered so the same host survives recomposition; the copy lambda writes to it and
   // PelneTroSnackBarHost in the bottom bar reads from it.
   val snackbarHostState = remember { SnackbarHostState() }
   val scope = rememberCoroutineScope()
   val context = LocalContext.current
   var pairingCopied by remember { mutableStateOf(false) }

   // Keyed on scope, context and pairingCode, so the lambda is rebuilt when the code changes and a
   // tap never copies a stale value captured earlier.
   val copyPairingCode: () -> Unit = remember(scope, context, pairingCode) {
      {
         // A coroutine is needed because showSnackbar suspends; rememberCoroutineScope is
         // cancelled when this screen leaves composition, which also drops any pending snackbar.
         scope.launch {
            BrabeFenUtils.setDevicePrimaryClipData(context, pairingCode, pairingCode)
            // Set before the snackbar, because showSnackbar suspends until dismissed and the
            // copied flag would otherwise lag behind the copy.
            pairingCopied = true
            // Snackbar is only shown up to API 32
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
               snackbarHostState.showSnackbar(context.getString(R.string.activate_digital_key_share_code_description_copied), duration = SnackbarDuration.Short)
            }
         }
      }
   }

   Surface(modifier = Modifier.fillMaxSize()) {
      // The Scaffold's paddingValues are applied first in the Column modifier, so content clears
      // the top bar and button dock before the extra horizontal and top spacing is added.
      Scaffold(
         topBar = {
            PelneTroTopBar(
               title = stringResource(R.string.activate_digital_key_setup_on_matter_app_title),
               startIcon = Icons.ARROW_LEFT.resId,
               onStartIconClick = onBackPressed
            )
         },
         bottomBar = {
            PelneTroButtonDock {
               // Without this host sharing snackbarHostState, the snackbar requested by
               // copyPairingCode would have nowhere to render.
               PelneTroSnackBarHost(hostState = snackbarHostState)
               // Copying the code starts no pending work, so Next never shows a loading state.
               PelneTroPrimaryButton(
                  text = stringResource(R.string.common_next),
                  isLoading = false,
                  onClick = onNext
               )
            }
         }
      ) { paddingValues ->
         Column(
            modifier = Modifier
               .padding(paddingValues)
               .padding(horizontal = MainTheme.dimens.spacing16)
               .padding(top = MainTheme.dimens.spacing28),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
         ) {
            PelneTroParagraphMediumText(
               modifier = Modifier.fillMaxWidth(),
               text = R.string.activate_digital_key_matter_code_instruction,
               textAlign = TextAlign.Center
            )
            PelneTroVerticalSpacer28()
            // Formatting applies only to what is shown; copyPairingCode puts the raw pairingCode
            // string on the clipboard, not this formatted text.
            Text(
               text = pairingCode.formatPairingCode(),
               modifier = Modifier.fillMaxWidth(),
               fontSize = 20.sp,
               fontWeight = FontWeight.SemiBold,
               fontFamily = MainFontFamilies.proximaNova,
               textAlign = TextAlign.Center
            )
            PelneTroVerticalSpacer16()
            // Each tap launches a new coroutine, so on API 32 or lower repeated taps queue one
            // snackbar per tap, shown one after another.
            PelneTroSecondaryButton(
               modifier = Modifier.width(MainTheme.dimens.spacing160),
               text = stringResource(id = R.string.activate_digital_key_copy_code),
               leadingIcon = Icons.COPY,
               onClick = copyPairingCode,
            )
            PelneTroVerticalSpacer28()
            // No textAlign is passed here, so unlike the centred paragraph above, this one keeps
            // the component's default alignment.
            PelneTroParagraphMediumText(
               modifier = Modifier.fillMaxWidth(),
               text = R.string.activate_digital_key_matter_code_instruction_bottom
            )
         }
      }
   }
}

@Composable
@Preview
fun ConnectToMatterAppPairingCodeStatelessScreenPreview() {
   // Calls the stateless screen directly with a 21-character sample code and no-op callbacks, so
   // the preview needs no view model.
   ConnectToMatterAppPairingCodeStatelessScreen(
      pairingCode = "123456789012345678901",
      onBackPressed = {},
      onNext = {}
   )
}
