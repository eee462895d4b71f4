package com.brabefen.luna.alarms.armDisarm

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.annotation.VisibleForTesting
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelLargeText
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlin.Unit

@Composable
fun ArmingButton(
    iconType: IconType,
    iconState: ArmIconState,
    isSystemArmed: Boolean,
    updateArmState: () -> Unit,
    showAddSensorsDialog: () -> Unit,
    timerValue: Float
){
    val interactionSource = remember { MutableInteractionSource() }
    val buttonView = LocalView.current
    val selected = MainTheme.colors.contentInverseSecondary
    val unselected = MainTheme.colors.borderDivider
    val disabled = MainTheme.colors.contentDisabled
    val colorPrimary = MainTheme.colors.contentPrimary

    val iconId = when (iconType) {
        IconType.DISARM -> Icons.SHIELD_DISARM
        IconType.AWAY -> Icons.SHIELD_AWAY
        IconType.HOME -> Icons.SHIELD_HOME
    }

    val text = when (iconType) {
        // Only DISARM changes its label when highlighted; AWAY and HOME keep one label in every
        // state.
        IconType.DISARM -> if (iconState == ArmIconState.HIGHLIGHTED) {
            stringResource(R.string.shield_highlighted_disarm_text)
        } else {
            stringResource(R.string.shield_default_disarm_text)
        }
        IconType.AWAY -> stringResource(R.string.shield_default_arm_text)
        IconType.HOME -> stringResource(R.string.shield_default_stay_text)
    }

    // HIGHLIGHTED, ARMING and LOADING share the enlarged look; keep this set the same here, for
    // the icon size and for the label style.
    val circleSize = if (iconState == ArmIconState.HIGHLIGHTED || iconState == ArmIconState.ARMING || iconState == ArmIconState.LOADING) {
        MainTheme.dimens.spacing96
    } else {
        MainTheme.dimens.spacing80
    }

    val iconSize = if (iconState == ArmIconState.HIGHLIGHTED || iconState == ArmIconState.ARMING || iconState == ArmIconState.LOADING) {
        MainTheme.dimens.spacing64
    } else {
        MainTheme.dimens.spacing48
    }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Keyed on every captured input so the click never runs with a stale armed flag, icon type
        // or callback, while recompositions with unchanged inputs keep the same lambda.
        val onClick = remember(isSystemArmed, iconType, updateArmState, buttonView, showAddSensorsDialog) {
            {
                handleArmClick(isSystemArmed, iconType, updateArmState, buttonView, showAddSensorsDialog)
            }
        }

        Box(
            modifier = Modifier.clickable(interactionSource, null, iconState == ArmIconState.ENABLED, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // Stroke width is in pixels, so the ring's on-screen thickness depends on screen
            // density.
            val ringWidth = 4f

            // ringWidth is a fixed value, so only the state and the two colours need to be keys.
            val paintRingCallback: (DrawScope) -> Unit = remember(iconState, selected, unselected) {
                {
                    drawArmRing(
                        state = iconState, selected = selected, unselected = unselected,
                        ringWidth = ringWidth, drawScope = it
                    )
                }
            }
            // Box stacks children in call order, so the ring is drawn first, then the timer or
            // loading indicator, and the icon ends up on top.
            Canvas(modifier = Modifier.size(circleSize), onDraw = paintRingCallback)

            // Start the spinner based on the state
            if (iconState == ArmIconState.ARMING) {
                ArmingCountDownTimer(timerValue)
            }
            if (iconState == ArmIconState.LOADING) {
                ArmStateLoadingIndicator()
            }

            // Only DISABLED greys out the icon; every other state uses the primary content colour.
            val color: Color = if (iconState == ArmIconState.DISABLED){
                disabled
            } else {
                colorPrimary
            }
            PelneTroIcon(
                modifier = Modifier.size(iconSize),
                icon = iconId,
                color = color,
            )
        }


        if (iconState == ArmIconState.HIGHLIGHTED || iconState == ArmIconState.ARMING || iconState == ArmIconState.LOADING) {
            PelneTroLabelLargeText(
                modifier = Modifier.padding(top = MainTheme.dimens.spacing12),
                text = text,
                color = MainTheme.colors.contentPrimary
            )
        }
        else{
            PelneTroLabelMediumText(
                modifier = Modifier.padding(top = MainTheme.dimens.spacing12),
                text = text,
                color = MainTheme.colors.contentSecondary
            )
        }
    }
}

/**
 * Handles the button interaction for arming/disarming the system.
 *
 * - If the system is already armed, OR the selected icon is `DISARM`, it toggles the system state via
 *   [onIconTapCallback] and performs a haptic feedback (similar to a button click).
 * - If the system is not armed AND the user is selecting an icon other than `DISARM`, it shows the "Add Sensors"
 *   dialog using [coachScreenCallback].
 *
 * @param isSystemArmed Indicates whether the system is currently armed.
 * @param iconType Represents the type of icon the user selected (e.g., `DISARM`, `HOME`, `AWAY`).
 * @param onIconTapCallback Callback to toggle the alarm state.
 * @param buttonView Used to perform haptic feedback when the button is clicked.
 * @param coachScreenCallback Callback to show the "Add Sensors" dialog when the system is not armed and an icon
 *   other than `DISARM` is selected.
 */
@VisibleForTesting
internal fun handleArmClick(
    isSystemArmed: Boolean,
    iconType: IconType,
    onIconTapCallback: () -> Unit,
    buttonView: View,
    coachScreenCallback: () -> Unit
) {
    // When disarmed, only DISARM reaches the state callback; AWAY or HOME open the add-sensors
    // dialog instead. Haptic feedback fires only on the state-change path, after the callback.
    if (isSystemArmed || iconType == IconType.DISARM) {
        onIconTapCallback()
        // Perform a haptic feedback similar to button click
        buttonView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    } else {
        coachScreenCallback()
    }
}


@VisibleForTesting
internal fun drawArmRing(
    state: ArmIconState,
    selected: Color,
    unselected: Color,
    ringWidth: Float,
    drawScope: DrawScope
) {
    drawScope.apply {
        // With no radius or center given, the circle fills the canvas: centered, radius half the
        // smaller side. The stroke straddles that radius.
        drawCircle(
            color = if (state == ArmIconState.HIGHLIGHTED) selected else unselected,
            style = Stroke(ringWidth)
        )
    }
}
