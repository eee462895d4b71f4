/*
 * Shows the forgot-password button of the login dock, which opens the reset bottom sheet through
 * the visibility flag and sheet state that its host owns.
 */
package com.brabefen.luna.onboard.login.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The forgot-password button of the login dock: it opens the bottom sheet that offers a reset. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DockSecondaryButtonContent(
    sheetState: SheetState,
    coroutineScope: CoroutineScope,
    sheetVisible: MutableState<Boolean>,
) {
    // The flag goes true first so the host composes the ModalBottomSheet. show then animates it
    // open in the host's coroutine scope.
    PelneTroSecondaryButton(
        text = stringResource(R.string.onboarding_forgot_password),
        onClick = {
            sheetVisible.value = true
            coroutineScope.launch { sheetState.show() }
        },
    )
}
