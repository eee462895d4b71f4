/*
 * Builds the Compose screens for choosing which security area a key fob applies to.
 * SecurityAreaList shows a title and a lazy list of areas. It picks its texts from the
 * setTextForScreen value and keeps the single selection in remembered state, which it passes to
 * SecurityAreaListBuilder. ChooseSecurityArea wraps securityAreaContent in the theme and watches
 * the view model's keyFobSaved flow. For each non-null saved fob it calls onKeyFobSelected, flips
 * the two dialog flags and clears the saved status.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.AlarmDeviceSettingsViewModel
import com.brabefen.luna.alarms.devices.DigitalPersonalCodeViewModel
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.KeyFob
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.flow.collectLatest

/**
 * Single Select SecurityArea who can use a Keyfob
 */
@Composable
fun SecurityAreaList(
  modifier: Modifier,
  preSelectedArea: List<String>,
  securityAreas: List<SecurityArea>,
  onSecurityAreaChanged: (SecurityArea?) -> Unit,
  setTextForScreen: String,
) {
  // Any value other than "UserAreaAccess" falls through to the disarm-only title and header.
  val title = if (setTextForScreen == "UserAreaAccess")
      stringResource(R.string.arm_disarm)
    else
      stringResource(R.string.disarm_only)
  val headerText = if (setTextForScreen == "UserAreaAccess")
    stringResource(R.string.choose_authorisation_to_disarm)
  else
    stringResource(R.string.choose_who_can_disarm)

  // Keyed on securityAreas, so a new area list rebuilds the selection from preSelectedArea. A
  // change to preSelectedArea alone keeps the current selection. For example, preSelectedArea
  // ["b", "a"] with areas a and b selects b.
  val selectedArea = remember(securityAreas) {
    mutableStateOf(
      if (preSelectedArea.isNotEmpty() && securityAreas.lastOrNull() != null) {
         // Only the first preselected id is used, matched against the areaId of the entries in
         // securityAreas; when nothing matches, nothing is selected.
         securityAreas.firstOrNull { areaId -> areaId.areaId == preSelectedArea.first() }
      } else null
    )
  }

  ConstraintLayout(modifier = modifier
    .fillMaxSize()
  ) {

    // The references let the list be anchored under the title.
    val (title_header, area_list) = createRefs()
    val body_content = Modifier
      .fillMaxWidth()
      .padding(
        top = MainTheme.dimens.spacing28,
        bottom = MainTheme.dimens.spacing20
      )
      .padding(horizontal = MainTheme.dimens.spacing16)
      .constrainAs(title_header) {
        top.linkTo(parent.top)
      }

    PelneTroParagraphMediumText(
      modifier = body_content,
      text = title,
    )

    val recycler_view = Modifier
      .constrainAs(area_list) {
        // The list starts at the title's bottom, so the title's 28 and 20 vertical padding spaces
        // them apart.
        top.linkTo(title_header.bottom)
      }

    LazyColumn(modifier = recycler_view) {
      // The builder receives the same state object that holds the selection, while the header text
      // is handed on rather than drawn here.
      SecurityAreaListBuilder(
        securityAreas,
        onSecurityAreaChanged,
        selectedArea,
        headerText
      ).addSecurityAreaItems(this)
    }
  }
}

@Composable
fun ChooseSecurityArea(
  preSelectedArea: List<String>,
  codeState: ViewModelResult<DigitalPersonalCodeViewModel.DigitalCodeViewModelState>,
  onBack: () -> Unit,
  onKeyFobSelected: (KeyFob) -> Unit,
  onSecurityAreaChanged: (SecurityArea?) -> Unit,
  deviceResult: ViewModelResult<AlarmDevice>,
  index: Int,
  viewModel: AlarmDeviceSettingsViewModel
) {

  // Both flags go to securityAreaContent, and the saved-fob collector below sets them.
  val keyFobChangeSuccessfulDialog = remember { mutableStateOf(false) }
  val armDisarmKeyFobDialog = remember { mutableStateOf(false) }

  // The Unit key starts collection once, on first composition, and keeps it running until this
  // composable leaves.
  LaunchedEffect(Unit) {
    viewModel.keyFobSaved.collectLatest { keyFob ->
      if (keyFob != null) {
        onKeyFobSelected(keyFob)
        // Shows the success flag and hides the arm/disarm flag in the same step.
        keyFobChangeSuccessfulDialog.value = true
        armDisarmKeyFobDialog.value = false
        // Clearing happens only after the callback and flag changes; null values skip this whole
        // block.
        viewModel.clearKeyFobSavedStatus()
      }
    }
  }

  MainTheme {
    Surface(modifier = Modifier.fillMaxSize()) {

      securityAreaContent(
        codeState = codeState,
        deviceResult = deviceResult,
        index = index,
        onBack = onBack,
        preSelectedArea = preSelectedArea,
        onSecurityAreaChanged = onSecurityAreaChanged,
        keyFobChangeSuccessfulDialog = keyFobChangeSuccessfulDialog,
        armDisarmKeyFobDialog = armDisarmKeyFobDialog
      )
    }
  }
}
