/*
 * Builds two Scaffold screens from holder objects that carry states and callbacks as constructor
 * fields. ScaffoldLambda takes its top bar from TopBarContent and its body from
 * ScaffoldBodyLambda. Both receive the same MutableState instances, so a flag the top bar's
 * handlers set, such as showErrorDialog, is what the body reads to show its dialog.
 * LocationScaffoldLambda routes its back arrow through handleBackPress. It hands its content to
 * ConstraintLayoutContent.
 */
package com.brabefen.luna.windowactuators.settings.view

import com.brabefen.luna.R
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.navigation.NavController
import com.brabefen.luna.model.UniversalDeviceLocation
import com.brabefen.luna.windowactuators.settings.viewmodel.WACreateCustomLocationViewModel
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.dimens

/**
 * focusManager, navController, name and showErrorDialog go to both the top bar and the body.
 * nameErrorVisible goes only to the top bar, and every other field goes only to the body.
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

    /**
     * New TopBarContent and ScaffoldBodyLambda objects are built each time these slots compose;
     * they hold no state, so only the passed-in states carry over between recompositions.
     */
    @Composable
    fun ScaffoldContent() {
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

/**
 * The location page's scaffold: bundles the screen's shared MutableState flags into a callable object, so writes made here are
 * seen by whoever created these states.
 */
class LocationScaffoldLambda(
    private val navController: NavController,
    private val showDialog: MutableState<Boolean>,
    private val showError: MutableState<Boolean>,
    private val showLoading: MutableState<Boolean>,
    private val selectedLocation: MutableState<UniversalDeviceLocation?>,
    private val locations: MutableState<List<UniversalDeviceLocation>>,
    private val onAction: () -> Unit,
    private val showConfirm: MutableState<Boolean>
) {
    /**
     * Declared as operator invoke, so an instance can be called like a function, for example
     * locationScaffold().
     */
    @Composable
    operator fun invoke() {
        // The back arrow does not pop the stack itself; it passes navController with the
        // showDialog, showError and showLoading flags to handleBackPress.
        Scaffold(
            topBar = {
                PelneTroTopBar(
                    title = stringResource(R.string.wa_alternative_position_setting_screen_title),
                    navigationIcon = Icons.ARROW_LEFT.resId,
                    onNavigationIconClick = {
                        handleBackPress(navController, showDialog, showError, showLoading)
                    },
                )
            },
        ) { contentPadding ->
            ConstraintLayout(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(contentPadding)
                    .padding(top = dimens().spacing28)
            ) {
                // Passes the ConstraintLayoutScope receiver on as an argument, together with the
                // selection, list, action callback and the confirm and loading flags. showDialog
                // and showError are used only by the back handler.
                ConstraintLayoutContent(
                    this,
                    selectedLocation,
                    navController,
                    locations,
                    onAction,
                    showConfirm,
                    showLoading
                )
            }
        }
    }
}
