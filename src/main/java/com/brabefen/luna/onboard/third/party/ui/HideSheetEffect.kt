/*
 * Wraps animateSheetHidden in a private suspend function, passing the sheet state, coroutine scope
 * and visibility flag through unchanged.
 */
package com.brabefen.luna.onboard.third.party.ui

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private suspend fun HideSheetEffect(
    sheetState: SheetState,
    scope: CoroutineScope,
    sheetVisible: MutableState<Boolean>,
) {
    animateSheetHidden(sheetState, scope, sheetVisible)
}
