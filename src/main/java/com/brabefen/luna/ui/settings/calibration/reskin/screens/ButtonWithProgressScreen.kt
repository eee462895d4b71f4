package com.brabefen.luna.ui.settings.calibration.reskin.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.brabefen.luna.R
import androidx.activity.compose.BackHandler
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.theme.MainTheme

/**
 *  Use this component when you need to display a primary button.
 *  The following params should be set:
 * - isLoading - shows the loading state instead of the primary button.
 * - primaryButtonText - displayed text for continue button.
 * - onPrimaryButtonClick - action which triggered when user clicks on  continue button.
 */
@Composable
fun ButtonWithProgressScreen(
    isLoading: Boolean,
    primaryButtonText: String,
    onPrimaryButtonClick: () -> Unit
) {
    MainTheme {
        // The back action is empty, so a back press while this screen is shown runs nothing from
        // here.
        BackHandler { }

        // While loading, the dock still renders but holds no button, so onPrimaryButtonClick
        // cannot fire until isLoading becomes false.
        if (isLoading) {
            PelneTroButtonDock { }
        } else {
            PelneTroButtonDock {
                PelneTroPrimaryButton(
                    text = primaryButtonText,
                    onClick = onPrimaryButtonClick
                )
            }
        }
    }
}

private val ButtonSpacing = 2.dp

@Preview(backgroundColor = 0xFFFFFFFF, showBackground = true)
@Composable
fun ButtonWithProgressLoadingPreview() {
    ButtonWithProgressScreen(
        isLoading = true,
        primaryButtonText = stringResource(id = R.string.reg_continue_btn_text),
        onPrimaryButtonClick = { },
    )
}

@Preview(backgroundColor = 0xFFFFFFFF, showBackground = true)
@Composable
fun ButtonWithProgressNotLoadingPreview() {
    ButtonWithProgressScreen(
        isLoading = false,
        primaryButtonText = stringResource(id = R.string.reg_continue_btn_text),
        onPrimaryButtonClick = { },
    )
}
