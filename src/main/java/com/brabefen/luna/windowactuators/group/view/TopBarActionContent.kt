/*
 * Renders a top bar whose action submits a group name. Content binds the TopBarAction callback to
 * onAction, which forwards its five arguments unchanged to submitGroupName.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.navigation.NavController

/**
 * This screen has an action in the top bar.
 */
class TopBarActionContent constructor(
    private val focusManager: FocusManager,
    private val navController: NavController,
    private val state: MutableState<Boolean>,
    private val flag: State<Boolean>,
    private val pending: MutableState<Boolean>
) {

    @Composable
    fun Content() {
        // The lambda captures this instance's constructor fields, so every tap submits with the
        // state objects it was built with.
        TopBarAction { onAction(focusManager, navController, state, flag, pending) }
    }

    /**
     * Being in the companion object, onAction can be called without an instance by passing the
     * same objects directly.
     */
    companion object {
        fun onAction(
            focusManager: FocusManager,
            navController: NavController,
            state: MutableState<Boolean>,
            flag: State<Boolean>,
            pending: MutableState<Boolean>
        ) {
            submitGroupName(focusManager, navController, state, flag, pending)
        }
    }

}
