package com.brabefen.luna.ui.setup.lock.completed

import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ErrorScreen

/** The error of the e-mail step, its message from the route: try again goes back to the step, close asks to quit. */
@Composable
fun SetupCompletedErrorRoute(
    navController: NavHostController,
    isQuitDialog: MutableState<Boolean>,
) {
    val message = remember { navController.currentBackStackEntry?.arguments?.getString("ErrorMessage").orEmpty() }
    ErrorScreen(
        Modifier.systemBarsPadding(),
        title = stringResource(R.string.something_went_wrong),
        message = message,
        primaryButtonText = stringResource(R.string.try_again),
        showPrimaryButton = true,
        onPrimaryButtonClick = { navController.popBackStack() },
        showCloseButton = true,
        onDismiss = { isQuitDialog.value = true },
    )
}
