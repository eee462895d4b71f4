/*
 * Builds the content lambda for the welcome-back bottom sheet. It wraps
 * PelneTroSelectionBottomSheet around the items from thirdPartyWelcomeBackSelectionItems and
 * passes the sheet state, coroutine scope, both actions and the visibility flag straight through.
 */
package com.brabefen.luna.onboard.third.party.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.pelnetro.design.composables.selectionPopup.PelneTroSelectionBottomSheet

import kotlinx.coroutines.CoroutineScope

/**
 * Returns a ColumnScope content lambda instead of emitting UI directly, so the caller chooses
 * where the sheet content is placed.
 */
@ExperimentalMaterial3Api
@Composable
fun thirdPartyWelcomeBackSheet(
    sheetState: SheetState,
    coroutineScope: CoroutineScope,
    keyInAppAction: () -> Unit,
    phoneInAppAction: () -> Unit,
    visible: MutableState<Boolean>
): @Composable ColumnScope.() -> Unit = {

    PelneTroSelectionBottomSheet {
        thirdPartyWelcomeBackSelectionItems(
            sheetState = sheetState,
            coroutineScope = coroutineScope,
            keyInAppAction = keyInAppAction,
            phoneInAppAction = phoneInAppAction,
            visible = visible
        )
    }
}
