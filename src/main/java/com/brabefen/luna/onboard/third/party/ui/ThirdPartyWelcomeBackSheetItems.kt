/*
 * Renders the welcome-back sheet's two choices, a key option and then a phone option, in a
 * top-aligned column. Each click hands its action to closeSheetAndRun along with the sheet state,
 * coroutine scope and visibility flag, so the action is never invoked directly from the item.
 */
package com.brabefen.luna.onboard.third.party.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.pelnetro.design.composables.selectionPopup.PelneTroSelectionBottomSheetItem
import com.pelnetro.design.theme.Icons

import kotlinx.coroutines.CoroutineScope

/**
 * Declared on ColumnScope, so it can only be called inside a column-style container such as the
 * sheet body built by thirdPartyWelcomeBackSheet.
 */
@ExperimentalMaterial3Api
@Composable
fun ColumnScope.thirdPartyWelcomeBackSelectionItems(
    sheetState: SheetState,
    coroutineScope: CoroutineScope,
    keyInAppAction: () -> Unit,
    phoneInAppAction: () -> Unit,
    visible: MutableState<Boolean>
) {

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PelneTroSelectionBottomSheetItem(
            centeredText = stringResource(R.string.id_pelnetro_enter_app),
            iconImage = Icons.KEY,
            onClick = remember(sheetState, coroutineScope, keyInAppAction) {
                // remember keeps the same click handler across recompositions and builds a new one
                // only when the sheet state, scope or key action changes.
                fun() {
                    closeSheetAndRun(
                        sheetState,
                        coroutineScope,
                        visible
                    ) { keyInAppAction.invoke() }
                }
            }
        )

        PelneTroSelectionBottomSheetItem(
            centeredText = stringResource(R.string.id_pelnetro_continue_with_phone),
            iconImage = Icons.PHONE,
            onClick = remember(sheetState, coroutineScope, phoneInAppAction) {
                // This follows the key option's pattern, and only the label, icon and wrapped
                // action differ.
                fun() {
                    closeSheetAndRun(
                        sheetState,
                        coroutineScope,
                        visible
                    ) { phoneInAppAction.invoke() }
                }
            }
        )
    }

}
