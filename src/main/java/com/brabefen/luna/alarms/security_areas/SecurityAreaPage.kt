/*
 * Two composables frame the area pages. SecurityAreaPage wraps its content in MainTheme, a
 * full-size Surface and a Scaffold whose top-bar back arrow calls onBack. RemoveSecurityAreaPage
 * builds on it for removal. It watches viewModel.removeAreaViewState, shows the remove button
 * loading while the state is Processing, and calls home with viewModel.alarmId once the state
 * becomes Success.
 */
package com.brabefen.luna.alarms.security_areas

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/** The frame the area pages share: the theme, a top bar titled [title] with a back arrow, and a column under it. */
@Composable
internal fun SecurityAreaPage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            // The Scaffold's inner padding is applied to the column, so the content starts below
            // the top bar instead of under it.
            Scaffold(topBar = {
                PelneTroTopBar(title = title, navigationIcon = Icons.ARROW_LEFT.resId, onNavigationClick = onBack)
            }) { padding ->
                Column(modifier = Modifier.padding(padding).fillMaxSize(), content = content)
            }
        }
    }
}

/**
 * The removal pages' frame: the area to be deleted, [body], and a remove button calling [onRemove]; once the removal
 * succeeds, [home] is handed the hub's alarm id.
 */
@Composable
internal fun RemoveSecurityAreaPage(
    viewModel: SecurityAreasViewModel,
    onBack: () -> Unit,
    home: (String) -> Unit,
    onRemove: () -> Unit,
    body: @Composable ColumnScope.() -> Unit,
) {
    // Collected as Compose state, so each new removal state recomposes the page and restarts the
    // effect below.
    val removeResult by viewModel.removeAreaViewState.collectAsState()
    // Keyed on the result, so the effect reruns on each change but only Success calls home. If the
    // state already holds Success when the page opens, home is called on the first composition.
    LaunchedEffect(removeResult) {
        if (removeResult is ViewModelResult.Success) home(viewModel.alarmId)
    }
    SecurityAreaPage(title = stringResource(id = R.string.security_system_settings_remove), onBack = onBack) {
        // securityAreaToBeDeleted may be null; orEmpty then shows empty strings instead of
        // failing.
        PelneTroSectionHeader(
            text = viewModel.securityAreaToBeDeleted?.name.orEmpty(),
            bodyText = viewModel.securityAreaToBeDeleted?.hubFirmwareAreaId?.areaName.orEmpty(),
        )
        body()
        // onClick is passed through unchanged; isLoading is true only while the state is
        // Processing.
        PelneTroPrimaryButton(
            modifier = Modifier.padding(MainTheme.dimens.spacing16),
            text = stringResource(id = R.string.security_system_settings_remove),
            isLoading = removeResult is ViewModelResult.Processing,
            onClick = onRemove
        )
    }
}
