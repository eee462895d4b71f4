/*
 * Builds the custom-location top bar by giving settingTopBar two click handlers built from the
 * shared states: done runs handleDoneAction and back runs handleCloseAction.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.navigation.NavController

class TopBarContent(
    private val focusManager: FocusManager,
    private val navController: NavController,
    private val nameErrorVisible: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val showErrorDialog: MutableState<Boolean>,
) {

    /**
     * The lambdas are rebuilt only when their keys change; the MutableState objects they capture
     * are read at click time.
     */
    @Composable
    fun TopBar() = settingTopBar(
        onDoneClick = remember(focusManager, navController) {
            {
                // showErrorDialog is passed as the confirmed argument, and the last argument is
                // passed by position as false.
                handleDoneAction(
                    focusManager = focusManager,
                    nameErrorVisible = nameErrorVisible,
                    navController = navController,
                    name = name,
                    confirmed = showErrorDialog,
                    false
                )
            }
        },
        onBackClick = remember(navController) {
            {
                handleCloseAction(navController, name, showErrorDialog)
            }
        }
    )
}
