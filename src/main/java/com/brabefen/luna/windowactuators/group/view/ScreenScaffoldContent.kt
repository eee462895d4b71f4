/*
 * Lays out the group-editing screen as a Material Scaffold. Its top bar's back action pops the
 * navigation stack, and its body draws the current view result. The body's callbacks go to the
 * view model: select-all calls selectAllButtonChecked, cancel calls notifyCheckBoxState, and
 * continue calls saveGroupData. Success and error write the shared banner state. The result is
 * read from a State inside the content lambda, so the body recomposes when a new result is
 * published.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.group.viewmodel.EditWindowGroupViewModel
import com.brabefen.luna.windowactuators.model.BannerState

internal class ScreenScaffoldContent(private val navController: NavController,
                                     private val model: EditWindowGroupViewModel,
                                     private val viewResult: State<ViewModelResult<EditWindowGroupViewModel.ViewState>>,
                                     private val bannerState: MutableState<BannerState>) :
    @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Scaffold(
            topBar = {
                GroupSettingsTopBar(onBack = { navigateBack(navController) })
            },
            content = { innerPadding ->
                Content(modifier = Modifier.padding(innerPadding),
                    result = getViewResult(viewResult = viewResult),
                    onCheckChanged = { checked -> setSelectAll(model, checked) },
                    onCancel = { notifyCheckBox(model) },
                    onContinue = {setGroups(model)},
                    onSuccess = {showSuccessBanner(bannerState) },
                    onError = {showFailureBanner(bannerState)})

            }
        )
    }

    /**
     * Pops the top destination without calling the view model first.
     */
    private fun navigateBack(navController: NavController) {
        navController.popBackStack()
    }

    private fun setSelectAll(model: EditWindowGroupViewModel, checked: Boolean) {
        model.selectAllButtonChecked(checked)
    }

    private fun notifyCheckBox(model: EditWindowGroupViewModel) {
        model.notifyCheckBoxState()
    }

    /**
     * Continue only starts the save; the banner changes only through the onSuccess and onError
     * callbacks handed to Content.
     */
    private fun setGroups(model: EditWindowGroupViewModel) {
        model.saveGroupData()
    }

    private fun showSuccessBanner(bannerState: MutableState<BannerState>) {
        setBannerState(bannerState, BannerState.BANNER_SUCCESS)
    }

    private fun showFailureBanner(bannerState: MutableState<BannerState>) {
        setBannerState(bannerState, BannerState.BANNER_FAILURE)
    }

}

/** The current value of a view state holder, read in the caller's composition. */
internal fun <T> getViewResult(viewResult: State<T>): T = viewResult.value

/**
 * Assigning a MutableState recomposes whatever reads it, so the shown banner follows the latest
 * value written here.
 */
internal fun setBannerState(bannerState: MutableState<BannerState>, state: BannerState) {
    bannerState.value = state
}
