package com.brabefen.luna.ui.setup.lock.determination

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.utils.navigateWithClear

/** While the questionnaire loads; once it is in, its start screen takes this page's place. */
@Composable
internal fun LoadingScreenContent(
    viewModel: DeterminationViewModel,
    viewState: DeterminationViewState,
    navController: NavHostController,
) {
    LaunchedEffect(viewState.determinationModel) {
        if (viewState.determinationModel != null) navController.navigateWithClear("Start")
    }
    ProgressScreen(title = stringResource(R.string.lock_questionnaire_title))
}

/** The error route's message, with a retry (the questionnaire is loaded again) and the quit dialog. */
@Composable
internal fun ErrorScreenContent(
    navController: NavHostController,
    showQuitDialog: MutableState<Boolean>,
) {
    ErrorScreen(
        title = stringResource(R.string.lock_questionnaire_title),
        message = navController.currentBackStackEntry?.arguments?.getString("Message").orEmpty(),
        showCloseButton = true,
        onClose = { showQuitDialog.value = true },
        primaryButtonText = stringResource(R.string.try_again),
        onPrimaryButtonClick = { navController.navigateWithClear("Loading") },
    )
}
