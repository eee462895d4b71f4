/*
 * Reads and sets the picked area of a security area list, and draws the key fob's area page. The
 * page picks one of three bodies from codeState: an error screen on failure, the area list once a
 * success carries an AlarmHubSecurityAreaResponseState, and a spinner for anything else. Above
 * that body it draws a second spinner while deviceResult is processing. It also draws a success
 * banner whose visibility the caller owns through keyFobChangeSuccessfulDialog.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.devices.DigitalPersonalCodeViewModel.DigitalCodeViewModelState
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner
import com.pelnetro.design.theme.Icons

/** The area picked in a security area list; null while "no area" is picked. */
internal fun MutableState<SecurityArea?>.getSelectedArea(): SecurityArea? = value

/**
 * Writing value makes Compose recompose the composables that read this state.
 */
internal fun MutableState<SecurityArea?>.setSelectedArea(area: SecurityArea?) {
    value = area
}

/**
 * The key fob's area page: the hub's areas once [codeState] holds them, a spinner while they load
 * or the fob is saved, and a banner once the fob's new area is saved.
 */
@Composable
fun securityAreaContent(
    codeState: ViewModelResult<DigitalCodeViewModelState>,
    deviceResult: ViewModelResult<AlarmDevice>,
    index: Int,
    onBack: () -> Unit,
    preSelectedArea: List<String>,
    onSecurityAreaChanged: (SecurityArea?) -> Unit,
    keyFobChangeSuccessfulDialog: MutableState<Boolean>,
    armDisarmKeyFobDialog: MutableState<Boolean>,
) {
    Box {
        Scaffold(
            topBar = {
                PelneTroTopBar(
                    title = stringResource(R.string.access_management_add_user_choose_area),
                    navIcon = Icons.ARROW_LEFT.resId,
                    onNavClick = onBack
                )
            }
        ) { padding ->
            val areas = ((codeState as? ViewModelResult.Success)?.value as? DigitalCodeViewModelState.AlarmHubSecurityAreaResponseState)?.securityAreas
            // Failure is tested first and the when takes the first matching branch, so Processing
            // and the other success states all fall through to the spinner.
            when {
                codeState is ViewModelResult.Failure -> ErrorScreen(
                    title = stringResource(R.string.list_error_title),
                    description = stringResource(R.string.list_error_subtitle)
                )
                areas != null -> SecurityAreaList(
                    modifier = Modifier.padding(padding),
                    preSelectedArea = preSelectedArea,
                    securityAreas = areas,
                    onSecurityAreaChanged = onSecurityAreaChanged,
                    setTextForScreen = "KeyFobSecurityAreaAccess"
                )
                else -> ProgressSpinnerModalDefaultText()
            }
        }
        // Box children draw in order, so this spinner and the banner below sit above the
        // Scaffold's content.
        if (deviceResult is ViewModelResult.Processing) ProgressSpinnerModalDefaultText()
        // index is read as a packed ARGB Int for the colour; whatever visibility the banner
        // reports is written back into the caller's keyFobChangeSuccessfulDialog.
        PelneTroPositiveBanner(
            message = stringResource(R.string.generic_success_message),
            oneLineContent = true,
            visible = keyFobChangeSuccessfulDialog.value,
            color = Color(index),
            onVisibleChange = { keyFobChangeSuccessfulDialog.value = it }
        )
    }
}
