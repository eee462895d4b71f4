/*
 * Renders three tappable text rows stacked in a bottom sheet column, labelled from string
 * resources. Each row's click handler is a callable object built from the shared coroutine scope,
 * sheet state and fragment: HideAndOpenAddDeviceAction, OpenAddDevicesAction or
 * HideSheetOnlyAction. Each handler is wrapped in remember so it is reused across recompositions
 * and rebuilt only when one of its inputs changes.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroParagraphLargeText
import com.pelnetro.design.theme.MainTheme

import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalMaterialApi::class)
internal class BottomSheetContent(
    private val scope: CoroutineScope,
    private val state: ModalBottomSheetState,
    private val fragment: WindowActuatorFragment
) {

    /**
     * As an extension on ColumnScope, this can only be called from inside a Column-style content
     * lambda, and the rows stack in call order.
     */
    @Composable
    internal fun ColumnScope.SheetContent() {
        PelneTroParagraphLargeText(
            modifier = Modifier
                .padding(MainTheme.dimens.spacing16)
                .fillMaxWidth()
                .clickable(
                    onClick = remember(scope, state, fragment) {
                        HideAndOpenAddDeviceAction(scope, state, fragment)
                    }
                ),
            text = stringResource(R.string.window_dashboard_empty_add_device_bt)
        )

        PelneTroParagraphLargeText(
            modifier = Modifier
                .padding(MainTheme.dimens.spacing16)
                .fillMaxWidth()
                .clickable(
                    onClick = remember(fragment, scope, state) {
                        OpenAddDevicesAction(fragment, scope, state)
                    }
                ),
            text = stringResource(R.string.window_dashboard_empty_add_other_luna_product)
        )

        // Unlike the two rows above, this row has no fillMaxWidth, so its tap area covers only the
        // text plus its padding.
        PelneTroParagraphLargeText(
            modifier = Modifier
                .padding(MainTheme.dimens.spacing16)
                .clickable(
                    onClick = remember(scope, state) {
                        HideSheetOnlyAction(scope, state)
                    }
                ),
            text = stringResource(R.string.general_NA_cancel)
        )
    }
}
