/*
 * Shows the favourite-devices editor by collecting the view model's state and drawing it in a
 * Scaffold. The Scaffold holds a top bar whose save action calls the view model, the list body and
 * two save banners, and a spinner and a load-error dialog are drawn alongside it. User actions
 * reach the view model through callbacks remembered per view model, and each new state redraws
 * every part. The body is a constraint layout built from its parts: a measurer, a scope, an inline
 * constraint set and a tracker. These are remembered and shared between the measure policy and the
 * content.
 */
package com.brabefen.luna.main.house.favorite.devicelist

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MultiMeasureLayout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.core.widgets.Optimizer
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * The house's devices by section, each with a tick for a favourite. Save (top bar) sends the ticked
 * devices once the selection differs from the saved one; a failed load offers a retry in the dock.
 */
@Composable
fun FavoriteDevicesScreen(
    onBackAction: () -> Unit,
    viewModel: FavoriteDevicesViewModel = hiltViewModel(),
) {
    // Collection follows the lifecycle, so state updates are read only while the screen is at
    // least started.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Keyed on the view model, so these callbacks stay the same objects across recompositions and
    // the body is not handed new ones each time.
    val onToggleAll = remember(viewModel) { ToggleAllDevicesRef(viewModel) }
    val onToggleDevice = remember(viewModel) { ToggleDeviceSelectionRef(viewModel) }
    val onRetry = remember(viewModel) { ReloadHouseDevicesRef(viewModel) }
    val onKeepEditing = remember(viewModel) { KeepEditingOnLoadErrorRef(viewModel) }
    MainTheme {
        Scaffold(
            modifier = Modifier.safeDrawingPadding(),
            topBar = {
                PelneTroTopBar(
                    title = stringResource(R.string.edit_favourites_header_text),
                    navIcon = Icons.ARROW_LEFT.resId,
                    onNavClick = onBackAction,
                    actionText = stringResource(R.string.common_save),
                    onActionTextClick = {
                        if (!uiState.isSaving && uiState.currentSelectedDeviceIds != uiState.originalSelectedDeviceIds) {
                            // Saving is skipped while a save is running or when the ticked set
                            // equals the saved one. With original {a}, ticking b gives {a, b} and
                            // saves; unticking b again gives {a} and does nothing.
                            viewModel.saveFavoriteDevices()
                        }
                    },
                )
            },
            containerColor = MainTheme.colors.backgroundPrimary,
        ) { padding ->
            Box(modifier = Modifier.fillMaxSize()) {
                // Box stacks its children in order, so both banners draw over the list.
                FavoriteDevicesBody(padding, uiState, onToggleAll, onToggleDevice, onRetry)
                PelneTroPositiveBanner(
                    message = stringResource(R.string.banner_save_success),
                    visible = uiState.showSuccessBanner,
                    onDismiss = { viewModel.hideBanner() },
                )
                PelneTroNegativeBanner(
                    message = stringResource(R.string.banner_save_failure),
                    visible = uiState.showErrorBanner,
                    onDismiss = { viewModel.hideBanner() },
                )
            }
        }
        // Drawn after the Scaffold, the spinner covers the whole screen while loading or saving.
        if (uiState.isLoading || uiState.isSaving) {
            PelneTroProgressSpinnerModal()
        }
        if (uiState.showLoadErrorDialog) {
            // The button and a dismiss request both go through the same callback, so either way of
            // closing the dialog reaches the view model alike.
            PelneTroAlertDialog(
                title = stringResource(R.string.favorite_devices_load_error_title),
                text = stringResource(R.string.favorite_devices_load_error_message),
                rightButtonText = stringResource(R.string.favorite_devices_keep_editing),
                onRightClick = onKeepEditing,
                onDismissRequest = onKeepEditing,
            )
        }
    }
}

/** The list over the button dock, laid out by the inline constraint layout's parts in this package. */
@Suppress("DEPRECATION")
@Composable
private fun FavoriteDevicesBody(
    padding: PaddingValues,
    uiState: FavoriteDevicesUiState,
    onToggleAll: () -> Unit,
    onToggleDevice: (String) -> Unit,
    onRetry: () -> Unit,
) {
    val density = LocalDensity.current
    // These are remembered without keys, so each is created once per entry into composition and
    // shared by the measure policy and the content.
    val measurer = remember { Measurer(density) }
    val scope = remember { ConstraintLayoutScope() }
    val remeasureRequester = remember { mutableStateOf(false) }
    val constraintSet = remember { ConstraintSetForInlineDsl(scope) }
    // neverEqualPolicy makes each write of Unit count as a change, so readers are invalidated even
    // though the value never differs.
    val contentTracker = remember { mutableStateOf(Unit, neverEqualPolicy()) }
    // MultiMeasureLayout lets the measure policy measure a child more than once in one pass.
    MultiMeasureLayout(
        modifier = Modifier.fillMaxSize().semantics(properties = DesignInfoModifier(measurer)),
        measurePolicy = ConstraintMeasurePolicy(
            contentTracker, measurer, constraintSet, Optimizer.OPTIMIZATION_STANDARD, remeasureRequester,
        ),
        content = {
            ConstraintLayoutBodyWithHelpers(
                contentTracker, scope, ToggleFlagAction(remeasureRequester, constraintSet),
                padding, uiState, onToggleAll, onToggleDevice, onRetry,
            )
        },
    )
}
