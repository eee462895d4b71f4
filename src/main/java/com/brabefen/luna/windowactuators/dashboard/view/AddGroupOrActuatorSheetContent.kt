/*
 * Builds the body of a bottom sheet with three rows: create a window group, add actuator devices,
 * or cancel. The fragment supplies the launching activity and the system and house ids. The
 * coroutine scope and sheet state let each row dismiss the sheet after its click. The content is
 * an extension on ColumnScope, so it must be called inside a column, such as the sheet's content
 * lambda.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import com.brabefen.luna.R
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.windowactuators.dashboard.WindowActuatorAddDevicesActivity
import com.brabefen.luna.windowactuators.group.NewWindowGroupActivity
import com.pelnetro.design.composables.PelneTroParagraphLargeText
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the fragment, scope and sheet state so the click lambdas below can reach them after
 * composition; it keeps no state of its own.
 */
class AddGroupOrActuatorSheetContent(
    private val fragment: WindowActuatorFragment,
    private val scope: CoroutineScope,
    private val state: ModalBottomSheetState
) {

    @Composable
    fun ColumnScope.composeContent() {
        // Opens the new-group screen for this fragment's system and house, then hides the sheet;
        // hide is a suspend call, so it runs in a launched coroutine rather than directly in the
        // click handler.
        PelneTroParagraphLargeText(
            text = stringResource(id = R.string.container_dashboard_add_group),
            modifier = Modifier
                .padding(MainTheme.dimens.spacing16)
                .clickable(onClick = {
                    fragment.startActivity(
                        NewWindowGroupActivity.createIntent(
                            fragment.requireActivity(),
                            fragment.systemId,
                            fragment.houseId
                        )
                    )
                    scope.launch { state.hide() }
                })
        )

        PelneTroParagraphLargeText(
            text = stringResource(id = R.string.container_dashboard_add_actuator),
            modifier = Modifier
                .padding(MainTheme.dimens.spacing16)
                .clickable(onClick = {
                    fragment.startActivity(
                        WindowActuatorAddDevicesActivity.createIntent(
                            fragment.requireActivity(),
                            fragment.houseId,
                            fragment.systemId
                        )
                    )
                    scope.launch { state.hide() }
                })
        )

        // Only dismisses the sheet and starts no screen.
        PelneTroParagraphLargeText(
            text = stringResource(id = R.string.cancel),
            modifier = Modifier
                .padding(MainTheme.dimens.spacing16)
                .clickable(onClick = {
                    scope.launch { state.hide() }
                })
        )
    }
}
