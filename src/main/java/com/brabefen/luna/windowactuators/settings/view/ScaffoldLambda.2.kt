package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.navigation.NavController
import com.brabefen.luna.model.UniversalDeviceLocation
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.dimens

/**
 * Bundles the screen's shared MutableState flags into a callable object, so writes made here are
 * seen by whoever created these states.
 */
class ScaffoldLambda(
    private val navController: NavController,
    private val showDialog: MutableState<Boolean>,
    private val showError: MutableState<Boolean>,
    private val showLoading: MutableState<Boolean>,
    private val selectedLocation: MutableState<UniversalDeviceLocation?>,
    private val locations: MutableState<List<UniversalDeviceLocation>>,
    private val onAction: () -> Unit,
    private val showConfirm: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The back arrow hands the dialog, error and loading flags to handleBackPress. The body
        // applies contentPadding first so it clears the top bar, then adds spacing28.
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
                // Passes this ConstraintLayoutScope so the content can place itself with
                // constraints.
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
