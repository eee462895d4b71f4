package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons

/** The settings pages' shared flags, as their buttons, dialogs and back arrows read and set them. */

/** Back leaves the page unless the device is being disconnected. */
internal fun handleBack(navController: NavController, isDisconnectingState: MutableState<Boolean>) {
    if (!isDisconnectingState.value) {
        navController.popBackStack()
    }
}

internal fun isDisconnecting(state: MutableState<Boolean>): Boolean = state.value

internal fun isConfirmed(state: MutableState<Boolean>): Boolean = state.value

internal fun productImageUrl(state: MutableState<String>): String = state.value

internal fun MutableState<Boolean>.setDialogToShow(show: Boolean) {
    value = show
}

internal fun MutableState<Boolean>.setSuccessShown(shown: Boolean) {
    value = shown
}

internal fun MutableState<Boolean>.setLinkedLockShown(shown: Boolean) {
    value = shown
}

/**
 * A settings page's top bar: its title and a back arrow running [action]. [disabled] carries the page's
 * "actions enabled" flag: the arrow shows while it is set.
 */
@Composable
internal fun settingTopBar(action: () -> Unit, title: String, disabled: Boolean) {
    PelneTroTopBar(
        title = title,
        navIcon = if (disabled) Icons.ARROW_LEFT.resId else null,
        onNavClick = action,
    )
}
