package com.brabefen.luna.windowactuators.ota.view

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.Modifier
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.navigation.NavController
import com.brabefen.luna.ui.common.ProgressScreen
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock

/** The updating screen while devices install: its top bar, the bar and which device is under way. */
@Composable
internal fun UpdatingSurfaceContent(loadingHint: String, onBack: () -> Unit) {
    ProgressScreen(
        title = stringResource(R.string.window_actuators_updating_screen_title),
        message = loadingHint,
        showImage = false,
        onBack = onBack,
    )
}

/** The devices whose update failed, under the headline, with retry and leave in the dock. */
@Composable
internal fun FailedListSurfaceContent(
    failedDeviceList: List<String>,
    onTryAgain: () -> Unit,
    onFinishActivity: () -> Unit,
) {
    ConstraintLayout {
        val (headline, list, dock) = createRefs()
        LazyColumn(modifier = Modifier.constrainAs(list, WaOtaFailedTextConstraint(dock))) {
            WaOtaFailedLazyColumnContent(failedDeviceList, this@ConstraintLayout, headline).populateList(this)
        }
        PelneTroDoubleButtonDock(
            modifier = Modifier.constrainAs(dock, WaOtaFailedBottomConstraint),
            primaryButton = { WaOtaFailedPrimaryButton(onTryAgain).primaryButtonContent() },
            tertiaryButton = { WaOtaFailedTertiaryButton(onFinishActivity).tertiaryButtonContent() },
        )
    }
}

/** Trying again after a failed update starts over at the check for updates. */
internal fun NavigateLaunchEffect(controller: NavController) {
    if (!controller.popBackStack("CHECK_UPDATES", false)) {
        controller.navigate("CHECK_UPDATES")
    }
}
