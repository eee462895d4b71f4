package com.brabefen.luna.onboard.registration.ui

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.analytics.registration.tracker.CompleteProfilePageEventType
import com.brabefen.luna.analytics.registration.tracker.OnTrackingEventCompleteProfilePage
import com.brabefen.luna.onboard.registration.vm.CompleteProfileViewModel
import com.pelnetro.design.theme.MainTheme

/** The icon at the top of the complete-profile screen. */
internal val IconSize: Dp = 64.dp

/**
 * The last step of sign-up: the user's first and last name. Saving them, or skipping the step,
 * calls [onContinue].
 */
@Composable
fun CompleteProfileScreen(
    completeProfileViewModel: CompleteProfileViewModel,
    onContinue: () -> Unit,
    eventTracker: OnTrackingEventCompleteProfilePage,
) {
    val uiState by completeProfileViewModel.uiState.collectAsStateWithLifecycle()
    Scaffold(topBar = { CompleteProfileTopBar(isCenterAligned = false)() }) { padding ->
        CompleteProfileContent(
            uiState = uiState,
            onAlertDismiss = completeProfileViewModel::dismissCommonError,
            onUpdateSuccess = {
                completeProfileViewModel.onSuccessHandled()
                onContinue()
            },
            subtitleOffset = MainTheme.dimens.spacing16,
            buttonOffset = MainTheme.dimens.spacing16,
            iconOffset = padding.calculateTopPadding() + MainTheme.dimens.spacing16,
            onFirstNameChange = completeProfileViewModel::onFirstNameChange,
            onLastNameChange = completeProfileViewModel::onLastNameChange,
            contentPadding = MainTheme.dimens.spacing16,
            tracker = eventTracker,
            onSubmitClick = completeProfileViewModel::submit,
            isSkipHidden = false,
            onSkipClick = onContinue,
        )(padding)
    }
}

/** The icon: centred, [iconOffset] below the top. */
internal fun IconConstraintBlock(iconOffset: Dp): ConstrainScope.() -> Unit = {
    top.linkTo(parent.top, margin = iconOffset)
    start.linkTo(parent.start)
    end.linkTo(parent.end)
}

/** The name fields: [subtitleOffset] below the icon, the full width. */
internal fun SubtitleConstraintBlock(animatedIcon: ConstrainedLayoutReference, subtitleOffset: Dp): ConstrainScope.() -> Unit = {
    top.linkTo(animatedIcon.bottom, margin = subtitleOffset)
    start.linkTo(parent.start)
    end.linkTo(parent.end)
}

/** The buttons: at the bottom, [buttonOffset] above it. */
internal fun ButtonConstraintBlock(buttonOffset: Dp): ConstrainScope.() -> Unit = {
    bottom.linkTo(parent.bottom, margin = buttonOffset)
    start.linkTo(parent.start)
    end.linkTo(parent.end)
}

/** The icon's click, which is turned off. */
internal object NoOpClickAction : () -> Unit {
    override fun invoke() = Unit
}

/** Tracks the submit click, then saves the name. */
internal class SubmitClickAction(
    private val page: OnTrackingEventCompleteProfilePage?,
    private val onSubmit: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        page?.onTrackingEvent(CompleteProfilePageEventType.CompleteProfileClickSubmit)
        onSubmit()
    }
}
