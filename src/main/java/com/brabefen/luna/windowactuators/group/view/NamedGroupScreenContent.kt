/*
 * Builds the group-naming screen as a Scaffold that pairs a back-stack top bar with the naming
 * body.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController

import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.group.viewmodel.NewWindowGroupViewModel

class NamedGroupScreenContent(
    private val controller: NavController,
    private val model: NewWindowGroupViewModel,
    private val onBack: () -> Unit,
    private val state: State<ViewModelResult<NewWindowGroupViewModel.ViewState>>,
    private val dialogState: MutableState<Boolean>,
) {

    @Composable
    fun renderScreen() {
        // Scaffold passes its inner padding to the body so the content is not drawn under the top
        // bar. Each recomposition rebuilds the helper objects, and they only hold references
        // passed in from here.
        Scaffold(
            topBar = {
                NamedGroupBackStackContent(controller).renderTopBar()
            },
            content = {
                NamedGroupBodyContent(model, onBack, state, dialogState).renderContent(it)
            },
        )
    }

}
