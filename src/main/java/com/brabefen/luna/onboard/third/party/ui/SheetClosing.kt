package com.brabefen.luna.onboard.third.party.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Hides the sheet with its animation, then takes it out of the screen. */
@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun animateSheetHidden(sheetState: SheetState, scope: CoroutineScope, visible: MutableState<Boolean>) {
    sheetState.hide()
    visible.value = false
}

/** Closes the sheet and runs [action] once it is gone. */
@OptIn(ExperimentalMaterial3Api::class)
internal fun closeSheetAndRun(sheetState: SheetState, scope: CoroutineScope, visible: MutableState<Boolean>, action: () -> Unit) {
    scope.launch { animateSheetHidden(sheetState, scope, visible) }.invokeOnCompletion { action() }
}
