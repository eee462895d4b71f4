/*
 * Draws a hub setup guide page from the current step: a body column pinned to the top and a dock
 * pinned to the bottom. The image URL and description come from helpers that choose among the four
 * step info holders, with an empty string used when they give null. The dock's content is chosen
 * by currentStep. Later steps start one-time effects on the shared hub setup ViewModel: a
 * permission check at the hub button step and loading the hub list at the scan step.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.brabefen.luna.R
import com.brabefen.luna.model.deviceResourceModel.ModuleRegisterInstructionsInfo
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.windowactuators.model.setup.HubSetupStep
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupHubViewModel
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.composables.PelneTroVerticalSpacer24
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.theme.dimens

/**
 * One page of the hub setup guide: the step's picture and text, and its way on. Device found and
 * battery removed move to the next page; at the hub button the location permission is checked
 * (help beside it); scanning looks for the hub's access point.
 */
@Composable
internal fun ConstraintLayoutScope.constraintLayoutContent(
    currentStep: MutableState<HubSetupStep>,
    deviceFoundInfo: MutableState<ModuleRegisterInstructionsInfo>,
    removeBatteryInfo: MutableState<ModuleRegisterInstructionsInfo>,
    pressHubInfo: MutableState<ModuleRegisterInstructionsInfo>,
    scanInfo: MutableState<ModuleRegisterInstructionsInfo>,
    model: WindowActuatorSetupHubViewModel,
    contentText: String?,
) {
    // The body and dock are separate references, so each one can be pinned to its own edge.
    val (body, dock) = createRefs()
    Column(Modifier.constrainAs(body) {
        top.linkTo(parent.top)
        start.linkTo(parent.start)
        end.linkTo(parent.end)
    }) {
        // A null URL becomes an empty string instead of skipping the image.
        ProductImage(
            productImageUrl = getBackgroundImageUrl(currentStep, deviceFoundInfo, removeBatteryInfo,
                pressHubInfo, scanInfo) ?: "",
            contentScale = ContentScale.FillWidth,
        )
        PelneTroVerticalSpacer24()
        // contentText is passed along with the step infos; the helper decides which text is shown.
        PelneTroParagraphMediumText(
            modifier = Modifier.padding(horizontal = dimens().spacing16),
            text = getDescriptionText(contentText, currentStep, deviceFoundInfo, removeBatteryInfo,
                pressHubInfo, scanInfo) ?: "",
        )
    }
    // One modifier is shared by every step's dock, so the dock stays in the same place whichever
    // control it holds.
    val dockModifier = Modifier.constrainAs(dock) {
        bottom.linkTo(parent.bottom)
        start.linkTo(parent.start)
        end.linkTo(parent.end)
    }
    when (currentStep.value) {
        // The button receives the step's MutableState, the same state this when reads.
        HubSetupStep.SETUP_DEVICE_FOUND -> PelneTroButtonDock(modifier = dockModifier) {
            RemoveBatteryButton(currentStep).renderRemoveBatteryButton()
        }
        HubSetupStep.SETUP_REMOVE_BATTERY -> PelneTroButtonDock(modifier = dockModifier) {
            PressHubButton(currentStep).renderPressHubButton()
        }
        HubSetupStep.SETUP_PRESS_HUB -> {
            // Keyed on Unit, the effect runs once when this step enters composition, is not
            // restarted by recomposition and is cancelled when the step changes.
            LaunchedEffect(Unit) { CheckPermissionsEffect(model).checkPermissions() }
            PelneTroDoubleButtonDock(
                modifier = dockModifier,
                primaryButton = { PermissionButton(model).Content() },
                secondaryButton = { HelpButton(model).renderButton() },
            )
        }
        HubSetupStep.SETUP_SCAN -> {
            // The hub list is loaded once on entering the scan step, while a spinner takes the
            // place of the buttons.
            LaunchedEffect(Unit) { LoadHubListEffect(model).loadHubList() }
            PelneTroProgressSpinner(
                modifier = dockModifier,
                message = stringResource(R.string.window_actuator_setup_guide_connect_hub_progress_message),
            )
        }
    }
}
