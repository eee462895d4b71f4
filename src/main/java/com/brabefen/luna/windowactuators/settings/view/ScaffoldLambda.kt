package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavController
import com.brabefen.luna.windowactuators.settings.viewmodel.WACreateCustomLocationViewModel

/**
 * Builds the Scaffold for the screen. The top bar and the body get the same name and
 * showErrorDialog instances, so a flag set from the top bar is read by the body on the next
 * recomposition.
 */
class ScaffoldLambda(
    private val focusManager: FocusManager,
    private val navController: NavController,
    private val nameErrorVisible: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val showErrorDialog: MutableState<Boolean>,
    private val focusRequester: FocusRequester,
    private val viewModel: WACreateCustomLocationViewModel,
    private val interactionSource: MutableInteractionSource,
    private val showNameError: MutableState<Boolean>,
    private val confirmed: MutableState<Boolean>,
    private val nameState: State<String>,
    private val onNameChange: (String) -> Unit,
    private val showConfirmDialog: MutableState<Boolean>,
) {

    @Composable
    fun ScaffoldContent() {
        // Scaffold passes paddingValues, which account for the top bar, into the body.
        // LayoutContent must apply them or the content would draw under the bar.
        Scaffold(
            topBar = {
                TopBarContent(
                    focusManager = focusManager,
                    navController = navController,
                    nameErrorVisible = nameErrorVisible,
                    name = name,
                    showErrorDialog = showErrorDialog
                ).TopBar()
            },
            content = { paddingValues ->
                ScaffoldBodyLambda(
                    navController = navController,
                    focusRequester = focusRequester,
                    viewModel = viewModel,
                    interactionSource = interactionSource,
                    showNameError = showNameError,
                    name = name,
                    confirmed = confirmed,
                    nameState = nameState,
                    focusManager = focusManager,
                    onNameChange = onNameChange,
                    showErrorDialog = showErrorDialog,
                    showConfirmDialog = showConfirmDialog
                ).LayoutContent(paddingValues)
            }
        )
    }
}
