/*
 * Lays out one screen of the hub setup flow inside a ConstraintLayout scope, switching on the
 * current HubSetupStep to choose both the body and the bottom dock. Content clears the scope and
 * creates a body ref and a button ref. It fills a Column with a product image and step-specific
 * text, then places that step's button dock against the button ref. The PERMISSION and PAIR steps
 * also launch effects that call into the view model. The scope's helper hash is sampled before the
 * rebuild and compared afterwards, so onLayoutChanged fires only when the helpers differ.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.constraintlayout.compose.ConstraintLayoutScope

import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.windowactuators.model.setup.HubSetupStep
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupHubViewModel
import com.pelnetro.design.composables.PelneTroHeaderSmallText
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.composables.PelneTroVerticalSpacer20
import com.pelnetro.design.composables.PelneTroVerticalSpacer24
import com.pelnetro.design.composables.PelneTroVerticalSpacer8
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.theme.dimens

/**
 * Holds only caller-supplied references. descriptionKey is passed unchanged to every
 * getDescriptionText call, together with the step, title and three image states.
 */
class ScreenConstraintLayoutContent(
    private val quitState: MutableState<Unit>,
    private val constraintScope: ConstraintLayoutScope,
    private val onLayoutChanged: () -> Unit,

    private val model: WindowActuatorSetupHubViewModel,
    private val stepState: MutableState<HubSetupStep>,

    private val titleState: MutableState<String>,
    private val imageState: MutableState<String>,

    private val imageStateB: MutableState<String>,
    private val imageStateC: MutableState<String>,
    private val descriptionKey: String,
) {

    @Composable
    fun Content() {

        // Assigned on every composition, and the value is always Unit, so whether readers of
        // quitState are notified depends on the equality policy that state was created with.
        quitState.value = Unit
        // Sampled before reset and before any refs or constraints are created, so the comparison
        // at the end reflects only what this composition registered.
        val currentHelpersHashCode = constraintScope.helpersHashCode
        with(constraintScope) {

            // Clears what the previous composition registered in the scope, so createRefs below
            // hands out refs for this pass instead of adding to earlier ones.
            constraintScope.reset()

            // refBody is for the Column and refButton is for the dock; in the PAIR step nothing is
            // constrained to refButton.
            val (refBody, refButton) = createRefs()

            /* Body content */
            val bodyContentModifier =
                Modifier.constrainAs(refBody) {
                    ScreenBodyContent.ConstrainTopStartEnd.apply { constrainTopStartEnd() }
                }

            Column(
                modifier = bodyContentModifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The image URL is recomputed on every composition from the step, title and all
                // three image states, and FillWidth scales the image to the Column's width.
                ProductImage(
                    productImageUrl = getBackgroundImageUrl(
                        stepState,
                        titleState,
                        imageState,
                        imageStateB,
                        imageStateC
                    ),
                    contentScale = ContentScale.FillWidth,
                )

                // Only BATTERY_REMOVE shows a header above its description. BATTERY_INSTALL and
                // PERMISSION show the description alone, and PAIR uses it as the spinner message.
                when (getCurrentStep(stepState)) {
                    HubSetupStep.BATTERY_REMOVE -> {

                        PelneTroVerticalSpacer24()

                        // A null title from getMessageTitle renders as empty header text instead
                        // of skipping the header, so the spacers around it keep their places.
                        PelneTroHeaderSmallText(
                            modifier = Modifier.padding(horizontal = dimens().spacing16),
                            header = getMessageTitle(titleState)
                                ?: "",
                        )

                        PelneTroVerticalSpacer8()

                        PelneTroParagraphMediumText(
                            modifier = Modifier.padding(horizontal = dimens().spacing16),
                            text = getDescriptionText(
                                descriptionKey,
                                stepState,
                                titleState,
                                imageState,
                                imageStateB,
                                imageStateC
                            ) ?: "",
                        )
                    }

                    HubSetupStep.BATTERY_INSTALL -> {
                        PelneTroVerticalSpacer24()

                        PelneTroParagraphMediumText(
                            modifier = Modifier.padding(horizontal = dimens().spacing16),
                            text = getDescriptionText(
                                descriptionKey,
                                stepState,
                                titleState,
                                imageState,
                                imageStateB,
                                imageStateC
                            ) ?: "",
                        )
                    }

                    HubSetupStep.PERMISSION -> {
                        PelneTroVerticalSpacer24()

                        PelneTroParagraphMediumText(
                            modifier = Modifier.padding(horizontal = dimens().spacing16),
                            text = getDescriptionText(
                                descriptionKey,
                                stepState,
                                titleState,
                                imageState,
                                imageStateB,
                                imageStateC
                            ) ?: "",
                        )
                    }

                    HubSetupStep.PAIR -> {

                        PelneTroVerticalSpacer20()

                        // Centred with the Column's align modifier, which overrides the Start
                        // alignment set on the Column; a null description falls back to an empty
                        // message.
                        PelneTroProgressSpinner(
                            modifier = Modifier
                                .align(Alignment.CenterHorizontally),
                            message = getDescriptionText(
                                descriptionKey,
                                stepState,
                                titleState,
                                imageState,
                                imageStateB,
                                imageStateC
                            ) ?: "",
                        )
                    }
                }
            }

            /* Bottom Button */

            when (getCurrentStep(stepState)) {

                // The step is read again here to choose the dock. This branch uses the bottom
                // constraint, while the other steps with a dock use their own dedicated dock
                // constraints.
                HubSetupStep.BATTERY_REMOVE -> {

                    val buttonModifier =
                        Modifier.constrainAs(refButton) {
                            ScreenBodyContent.ConstrainBottomStartEnd.apply { constrainBottomStartEnd() }
                        }

                    PelneTroButtonDock(
                        modifier = buttonModifier,
                        content = {
                            ScreenBodyContent.RemoveBatteryButton(stepState).renderRemoveBatteryButton()
                        }
                    )
                }

                // PressHubButton is handed stepState, the same state that both when blocks switch
                // on.
                HubSetupStep.BATTERY_INSTALL -> {

                    val buttonModifier =
                        Modifier.constrainAs(refButton) {
                            ScreenBodyContent.ConstrainBatteryInstallDock.apply { constrainBatteryInstallDock() }
                        }

                    PelneTroButtonDock(
                        modifier = buttonModifier,
                        content = {
                            ScreenBodyContent.PressHubButton(stepState).renderPressHubButton()
                        }
                    )
                }

                HubSetupStep.PERMISSION -> {

                    // Keyed on Unit, so it runs once each time the PERMISSION branch enters
                    // composition and is cancelled when the branch leaves composition.
                    LaunchedEffect(Unit) {
                        ScreenBodyContent.CheckPermissionsEffect(
                            model
                        )
                    }

                    val buttonModifier =
                        Modifier.constrainAs(refButton) {
                            ScreenBodyContent.ConstrainPermissionDock.apply { constrainPermissionDock() }
                        }

                    // A new PermissionButton is built inside the primary slot each time that slot
                    // recomposes; the secondary slot renders the help button for the same model.
                    PelneTroDoubleButtonDock(
                        modifier = buttonModifier,
                        primaryButton = { PermissionButton(model).Content() },
                        secondaryButton = {
                            ScreenBodyContent.HelpButton(
                                model
                            ).renderButton()
                        },
                    )
                }

                // PAIR emits no dock; the effect below is this branch's only work.
                HubSetupStep.PAIR -> {

                    // Also keyed on Unit: LoadHubListEffect starts once per entry into PAIR, not
                    // on every recomposition.
                    LaunchedEffect(Unit) {
                        ScreenBodyContent.LoadHubListEffect(model)
                    }
                }
            }

            if (currentHelpersHashCode != helpersHashCode) {
                // Helpers changed during this composition: notify the layout once it is applied.
                SideEffect(onLayoutChanged)
            }
        }
    }
}
