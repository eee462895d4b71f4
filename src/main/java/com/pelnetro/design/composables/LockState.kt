/*
 * Shows a looping Lottie lock animation above a text label, with the animation chosen from a
 * current state and an optional target state. PelneTroLockStateIcon keeps the chosen raw resource
 * id in remembered state and refreshes it from getTransitionRawRes whenever either state changes.
 * It then loads that resource as the Lottie composition. A null or equal target gives the steady
 * animation of the current state, and a differing target gives a transition clip, which only eight
 * pairs have.
 */
package com.pelnetro.design.composables

import androidx.annotation.RawRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.pelnetro.design.R
import com.pelnetro.design.annotations.ExperimentalPelneTroApi
import com.pelnetro.design.composables.PelneTroLockState.ClosedLocked
import com.pelnetro.design.composables.PelneTroLockState.ClosedUnlocked
import com.pelnetro.design.composables.PelneTroLockState.Connecting
import com.pelnetro.design.composables.PelneTroLockState.OpenLocked
import com.pelnetro.design.composables.PelneTroLockState.OpenUnlocked
import com.pelnetro.design.composables.PelneTroLockState.Secured
import com.pelnetro.design.composables.PelneTroLockState.Unauthorized
import com.pelnetro.design.composables.PelneTroLockState.Unknown
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.white

/**
 * The inverted flag adds a half-transparent black background behind the icon and label and turns
 * the label white; size applies to the animation only, not the label.
 */
@Composable
@ExperimentalPelneTroApi
public fun PelneTroLockStateIcon(
  modifier: Modifier = Modifier,
  currentState: PelneTroLockState,
  targetState: PelneTroLockState? = null,
  label: String,
  size: Dp = 225.dp,
  inverted: Boolean = false,
) {
  val labelTextColor =
    if (inverted) white else MainTheme.colors.backgroundInversePrimary

  // Holds Int.MAX_VALUE until the effect below runs after the first composition, so the first
  // composition requests that id before the real one is written.
  val rawRes: MutableState<Int> = remember { mutableStateOf(Int.MAX_VALUE) }
  // Keyed on both states, so changing either reruns the lookup; a pair with no animation throws
  // from inside this effect.
  LaunchedEffect(currentState, targetState) {
    rawRes.value = getTransitionRawRes(currentState, targetState)
  }

  // Reading rawRes.value here makes recomposition follow each new id and load the matching
  // composition.
  val composition = rememberLottieComposition(LottieCompositionSpec.RawRes(rawRes.value))

  Column(
    modifier = (if (inverted) Modifier.background(Color.Black.copy(alpha = 0.5f)) else Modifier).then(modifier),
    verticalArrangement = Arrangement.spacedBy(MainTheme.dimens.spacing8),
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    // Transition clips loop forever too, since playback is always on and iterations is fixed to
    // IterateForever.
    LottieAnimation(
      modifier = Modifier.size(size),
      composition = composition.value,
      isPlaying = true,
      iterations = LottieConstants.IterateForever,
    )

    PelneTroLabelMediumText(
      text = label,
      color = labelTextColor
    )
  }
}

/**
 * Picks the steady-state animation when there is no transition, otherwise the
 * animation for the transition from [currentState] to [targetState].
 */
@RawRes
private fun getTransitionRawRes(
  currentState: PelneTroLockState,
  targetState: PelneTroLockState?
): Int {
  // Example: a null target with currentState Secured, or ClosedLocked to ClosedLocked, picks the
  // steady clip for the current state.
  return if (targetState == null || currentState == targetState) {
    when (currentState) {
      Unknown -> R.raw.state_unknown
      Secured -> R.raw.state_secure_mode
      ClosedLocked -> R.raw.state_closed_locked
      ClosedUnlocked -> R.raw.state_closed_unlocked
      Connecting -> R.raw.state_connecting_pulsing
      OpenLocked -> R.raw.state_open_locked
      OpenUnlocked -> R.raw.state_open_unlocked
      Unauthorized -> R.raw.state_not_authorized
    }
  } else {
    // Only these eight ordered pairs have a clip, and a listed pair does not imply its reverse:
    // ClosedLocked to Secured exists, but Secured to ClosedLocked throws.
    when {
      currentState == ClosedLocked && targetState == ClosedUnlocked -> R.raw.closed_locked_to_closed_unlocked
      currentState == ClosedLocked && targetState == Secured -> R.raw.closed_locked_to_secured
      currentState == ClosedUnlocked && targetState == ClosedLocked -> R.raw.closed_unlocked_to_closed_locked
      currentState == ClosedUnlocked && targetState == OpenUnlocked -> R.raw.closed_unlocked_to_open_unlocked
      currentState == OpenLocked && targetState == OpenUnlocked -> R.raw.open_locked_to_open_unlocked
      currentState == OpenUnlocked && targetState == ClosedUnlocked -> R.raw.open_unlocked_to_closed_unlocked
      currentState == OpenUnlocked && targetState == OpenLocked -> R.raw.open_unlocked_to_open_locked
      currentState == Secured && targetState == ClosedUnlocked -> R.raw.secure_mode_to_close_unlock
      else -> throw IllegalArgumentException("No animation pair found for currentState=$currentState and targetState=$targetState ")
    }
  }
}
