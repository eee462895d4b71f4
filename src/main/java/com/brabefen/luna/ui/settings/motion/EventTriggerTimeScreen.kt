/*
 * Renders a settings page where the user picks an event trigger time, either Off or a number of
 * seconds, from a radio list. The route reads the view model's UI state and passes its callbacks
 * down. The screen then switches between loading, normal and load-failed views, and wraps the
 * loading and normal views in page tracking. In the normal view, each change of save state shows a
 * banner and then calls onSaved, and a modal spinner covers the page while a save is in progress.
 */
package com.brabefen.luna.ui.settings.motion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brabefen.luna.R
import com.brabefen.luna.analytics.common.TrackPage
import com.brabefen.luna.analytics.settings.lock.LockSettingAnalytic
import com.brabefen.luna.analytics.settings.lock.model.EventTriggerTimePageEvents
import com.brabefen.luna.ui.common.BannerConfig
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.ui.common.rememberPelneTroBannerState
import com.brabefen.luna.ui.common.PelneTroBannerScaffold
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.banner.BannerType
import com.pelnetro.design.composables.listItem.PelneTroCompactRadioItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun EventTriggerTimeRoute(
  viewModel: EventTriggerTimeViewModel,
  backgroundColor: Color,
  onBack: () -> Unit
) {
  // Collection follows the lifecycle, so state updates are only read while the screen's lifecycle
  // is active.
  val uiState by viewModel.uiState.collectAsStateWithLifecycle()

  EventTriggerTimeScreen(
    uiState = uiState,
    backgroundColor = backgroundColor,
    onStatusSelected = viewModel::onSelectedChanged,
    onSaved = viewModel::onSaved,
    onRetry = viewModel::onRetry,
    onBack = onBack
  )
}

@Composable
private fun EventTriggerTimeScreen(
  uiState: EventTriggerTimeUiState,
  backgroundColor: Color,
  onStatusSelected: (EventTriggerStatus) -> Unit,
  onSaved: () -> Unit,
  onRetry: () -> Unit,
  onBack: () -> Unit
) {
  when (uiState) {
    EventTriggerTimeUiState.Loading -> {
      // The resume event is built fresh on each composition, while the duration event is passed as
      // a constructor reference for TrackPage to call.
      TrackPage(trackEventOnResume = EventTriggerTimePageEvents.Loading(), EventTriggerTimePageEvents::LoadingDuration) {
        ProgressScreen(
          title = stringResource(id = R.string.settings_event_triggered_time),
          message = stringResource(id = R.string.common_loading),
          showImage = false,
          onBack = onBack
        )
      }
    }
    is EventTriggerTimeUiState.Normal -> {
      TrackPage(
        trackEventOnResume = EventTriggerTimePageEvents.Normal,
        EventTriggerTimePageEvents::NormalDuration
      ) {
        NormalScreen(
          backgroundColor = backgroundColor,
          uiState = uiState,
          onStatusSelected = onStatusSelected,
          onSaved = onSaved,
          onBack = onBack
        )
      }
    }
    EventTriggerTimeUiState.LoadFailed -> {
      // The primary button leaves the page, and only the secondary button retries the load through
      // the view model.
      ErrorScreen(
        title = stringResource(R.string.common_connectionerror),
        errorMessage = stringResource(R.string.common_error_generic_message),
        onPrimaryButtonClick = onBack,
        secondaryButtonText = stringResource(R.string.common_retry),
        onSecondaryButtonClick = onRetry,
        showTopBar = true
      )
    }
  }
}

@Composable
private fun NormalScreen(
  backgroundColor: Color,
  uiState: EventTriggerTimeUiState.Normal,
  onStatusSelected: (EventTriggerStatus) -> Unit,
  onSaved: () -> Unit,
  onBack: () -> Unit
) {
  val savedSuccessfullyMessage = stringResource(id = R.string.common_savedsuccessfully)
  val savingFailedMessage = stringResource(id = R.string.common_failedsavingwithinternet)

  MainTheme {
    // The negative type here is only the initial value, because each show call below passes its
    // own banner type.
    val bannerState = rememberPelneTroBannerState(
      bannerType = BannerType.NEGATIVE_BANNER,
      bannerConfig = BannerConfig.defaults(
        backgroundColor = backgroundColor
      )
    )
    val saveState = uiState.saveState
    // Keying on saveState restarts the effect only when the save state changes, so each banner and
    // each onSaved call happens once per transition rather than on every recomposition.
    LaunchedEffect(key1 = saveState) {
      // Failed is matched by type and Success by identity, so a Failed state can carry data while
      // Success is a single object.
      when (uiState.saveState) {
        is EventTriggerTimeUiState.Normal.SaveState.Failed -> {
          // The failure banner stays until the user dismisses it; the success banner below does
          // not set dismissible.
          bannerState.show(
            message = savingFailedMessage,
            bannerType = BannerType.NEGATIVE_BANNER,
            dismissible = true
          )
          // onSaved is called after a failure as well as after a success, so the view model hears
          // about the end of every save attempt.
          onSaved()
        }
        EventTriggerTimeUiState.Normal.SaveState.Success -> {
          bannerState.show(
            message = savedSuccessfullyMessage,
            bannerType = BannerType.POSITIVE_BANNER
          )
          onSaved()
        }
        else -> bannerState.hide()
      }
    }

    PelneTroBannerScaffold(
      bannerState = bannerState,
      topBar = {
        PelneTroTopBar(
          title = stringResource(id = R.string.settings_event_triggered_time),
          startIcon = Icons.ARROW_LEFT.resId,
          onStartIconClicked = onBack
        )
      }
    ) { padding ->
      Column(
        modifier = Modifier.padding(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        PelneTroParagraphMediumText(
          text = stringResource(id = R.string.settings_event_triggered_time_description),
          modifier = Modifier.padding(MainTheme.dimens.spacing16)
        )
        // The rows come from the view model's fixed list, not from the UI state, so only the
        // selection mark depends on uiState.
        LazyColumn(content = { buildList(uiState, onStatusSelected) })
      }
    }

    // This sits after the scaffold inside the theme, so the spinner draws over the page for as
    // long as the state is Saving.
    if (uiState.saveState is EventTriggerTimeUiState.Normal.SaveState.Saving) {
      PelneTroProgressSpinnerModal(stringResource(R.string.common_saving))
    }
  }
}

/**
 * Adds one radio row per fixed status and marks a row selected when it equals the current status
 * under ==. For example, if the current status is On with 10 seconds, only a row equal to that
 * value is selected.
 */
private fun LazyListScope.buildList(
  uiState: EventTriggerTimeUiState.Normal,
  onStatusSelected: (EventTriggerStatus) -> Unit
) {
  items(
    items = EventTriggerTimeViewModel.EVENT_TRIGGER_TIME_LIST,
    itemContent = { status ->
      PelneTroCompactRadioItem(
        label = when (status) {
          // The when has no else branch, so every status type needs a label here, and On rows
          // format their seconds into the quantity string.
          EventTriggerStatus.Off -> stringResource(id = R.string.common_off)
          is EventTriggerStatus.On -> stringResource(
            id = R.string.settings_seconds_quantity,
            status.timeSeconds
          )
        },
        selected = uiState.currentEventTriggerStatus == status,
        onClick = {
          onStatusSelected(status)
          LockSettingAnalytic.log(
            EventTriggerTimePageEvents.ClickTriggerTime(
              when (status) {
                // Off is logged as -1 so the click event always carries a single integer, and an
                // On status with 30 seconds is logged as 30.
                EventTriggerStatus.Off -> -1
                is EventTriggerStatus.On -> status.timeSeconds
              }
            )
          )
        }
      )
    }
  )
}
