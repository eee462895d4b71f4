/*
 * Builds the edit-group-name screen as a Scaffold, with TopBarActionContent in the top bar slot
 * and EditGroupNameBody in the content slot. The constructor gathers every dependency and state
 * holder once. Content then hands the same instances to both parts. As a result, state, pending,
 * focusManager and navController are the same objects in the top bar action and in the body.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavController
import com.brabefen.luna.windowactuators.group.viewmodel.EditWindowGroupViewModel

/**
 * Has no logic of its own; its thirteen constructor parameters are stored as private fields only
 * so Content can forward them, and flag is the only one typed as read-only State.
 */
class EditGroupNameScreenContent constructor(
    private val focusManager: FocusManager,
    private val navController: NavController,
    private val state: MutableState<Boolean>,
    private val flag: State<Boolean>,
    private val pending: MutableState<Boolean>,
    private val viewModel: EditWindowGroupViewModel,
    private val focusRequester: FocusRequester,
    private val interactionSource: MutableInteractionSource,
    private val nameState: MutableState<String>,
    private val textState: MutableState<String>,
    private val flagOne: MutableState<Boolean>,
    private val flagTwo: MutableState<Boolean>,
    private val flagThree: MutableState<Boolean>
) {

    @Composable
    fun Content() {
        // Scaffold supplies its inner padding as it, which reaches EditGroupNameBody as
        // paddingValues so the body's layout can account for the top bar.
        Scaffold(
            topBar = {
                TopBarActionContent(
                    focusManager,
                    navController,
                    state,
                    flag,
                    pending
                ).Content()
            },
            content = {
                EditGroupNameBody(
                    paddingValues = it,
                    navController,
                    focusManager,
                    viewModel,
                    focusRequester,
                    interactionSource,
                    state,
                    nameState,
                    textState,
                    flagOne,
                    flagTwo,
                    flagThree,
                    pending
                )
            }
        )
    }

}
