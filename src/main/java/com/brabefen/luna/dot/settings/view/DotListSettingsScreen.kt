/*
 * Shows a settings screen listing the dots the view model reports, moving between an empty frame,
 * a loading spinner, an error screen with retry, and the list itself. DotListSettingsScreen
 * collects the view model's dotListResult, asks for the list once, and passes the current result
 * and wrapped callbacks to the stateless composable. The stateless composable picks a layout by
 * result type and wraps every case except failure in MainScreen, which adds the theme, top bar and
 * back handling. In the success case, SuccessScreenColumnContent lists each dot and then shows
 * either a maximum-reached note or an enroll button, depending on how many dots there are.
 */
package com.brabefen.luna.dot.settings.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.dot.model.DotData
import com.brabefen.luna.dot.settings.viewmodel.DotSettingsViewModel
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.listItem.PelneTroCompactItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Dot Settings Screen
 */
@Composable
fun DotListSettingsScreen(
    viewModel: DotSettingsViewModel,
    onNavigateBack: () -> Unit,
    onEnrollADotButton: () -> Unit,
    onDotClick: (DotData) -> Unit
) {
    // Collecting as State makes the screen recompose whenever the view model publishes a new
    // result.
    val result = viewModel.dotListResult.collectAsState()
    // Keyed on Unit, so the fetch runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.getAssociatedDots()
    }
    // Dot clicks reset the view model's rename/remove state before navigating. Retry resets the
    // list state before fetching again.
    DotListSettingsScreenStateless(
        result = result.value,
        onNavigateBack = onNavigateBack,
        onEnrollADotButton = onEnrollADotButton,
        onDotClick = {
            viewModel.initialiseRenameRemoveScreenViewState()
            onDotClick(it)
        },
        onTryAgain = {
            viewModel.initGetAssociatedDotsState()
            viewModel.getAssociatedDots()
        }
    )
}

@Composable
fun DotListSettingsScreenStateless(
    result: ViewModelResult<List<DotData>>?,
    onNavigateBack: () -> Unit,
    onEnrollADotButton: () -> Unit,
    onDotClick: (DotData) -> Unit,
    onTryAgain: () -> Unit
) {
    val spacing16 = MainTheme.dimens.spacing16

    // A null result shows only the top bar frame with no content.
    when (result) {
        null -> {
            MainScreen(onNavigateBack = onNavigateBack) {}
        }
        is ViewModelResult.Processing -> {
            MainScreen(onNavigateBack = onNavigateBack) {
                Column(
                    Modifier.padding(it),
                    verticalArrangement = Arrangement.spacedBy(spacing16, Alignment.Top),
                    horizontalAlignment = Alignment.Start
                ) {
                    PelneTroParagraphMediumText(text = stringResource(id = R.string.dot_settings_title_my_dots),
                        modifier = Modifier.padding(start = spacing16,
                            top = MainTheme.dimens.spacing28,
                            end = spacing16,
                            bottom = 0.dp)
                    )
                }
                // The spinner is drawn in the same content block after the title column, so the
                // title stays visible behind it while loading.
                PelneTroProgressSpinnerModal(stringResource(id = R.string.dot_settings_screen_loading))
            }
        }
        is ViewModelResult.Failure -> {
            // Failure replaces the whole frame with ErrorScreen. Both its secondary button and its
            // back action leave the screen, and the primary button runs the retry callback.
            ErrorScreen(
                title = stringResource(id = R.string.dot_settings_something_went_wrong_title),
                description = stringResource(id = R.string.dot_settings_try_again_error_description),
                primaryButtonText = stringResource(id = R.string.common_try_again),
                secondaryButtonText = stringResource(id = R.string.dot_settings_go_back_button),
                onNavigateBack = { onNavigateBack() },
                onPrimaryButton = onTryAgain,
                onSecondaryButtonClick = onNavigateBack,
            )
        }
        is ViewModelResult.Success -> {
            MainScreen(onNavigateBack = onNavigateBack) {
                Column(
                    Modifier.padding(it),
                    verticalArrangement = Arrangement.spacedBy(spacing16, Alignment.Top),
                    horizontalAlignment = Alignment.Start
                ) {
                    PelneTroParagraphMediumText(text = stringResource(id = R.string.dot_settings_title_my_dots),
                        modifier = Modifier.padding(start = spacing16,
                            top = MainTheme.dimens.spacing28,
                            end = spacing16,
                            bottom = 0.dp)
                    )
                    // Here result is smart-cast to Success, so the list can be read without a
                    // cast.
                    SuccessScreenColumnContent(
                        success = result,
                        onEnrollADotButton = onEnrollADotButton,
                        onDotClick = onDotClick
                    )
                }
            }
        }
    }
}


/**
 * Shared frame for the non-error states. It puts content inside the theme, a full-size surface and
 * a scaffold with a back-arrow top bar.
 */
@Composable
fun MainScreen(
    onNavigateBack: () -> Unit,
    content: @Composable ((PaddingValues) -> Unit)
) {
    MainTheme {
        Surface(Modifier.fillMaxSize()) {
            // The scaffold passes its inner padding to content. Callers apply it with
            // Modifier.padding(it) so content is not drawn under the top bar.
            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        title = stringResource(R.string.cmn_top_bar_title_dot),
                        navIcon = Icons.ARROW_LEFT.resId,
                        onNavClick = onNavigateBack
                    )
                }
            ) {
                content(it)
            }
        }
    }
    // Routes system back to the same callback as the top bar arrow, so both exits behave the same.
    BackHandler(onBack = { onNavigateBack() })
}

/**
 * The ColumnScope receiver is what makes Modifier.weight available to the spacer below. It only
 * compiles when called inside a Column.
 */
@Composable
private fun ColumnScope.SuccessScreenColumnContent(
    success: ViewModelResult.Success<List<DotData>>,
    onEnrollADotButton: () -> Unit,
    onDotClick: (DotData) -> Unit
) {
    val spacing16 = MainTheme.dimens.spacing16
    LazyColumn {
        // Rows are built by index over the list. Each row shows the dot's name, and a click passes
        // the whole DotData.
        items(success.value.size) { index ->
            val dotName = success.value[index].dotName
            val dotData = success.value[index]
            PelneTroCompactItem(headline = dotName,
                onClick = { onDotClick(dotData) })
        }
    }
    // With 5 or more dots, the enroll button is replaced by the maximum note. For example, 4 dots
    // show the button and 5 dots show the note.
    if (success.value.size >= 5) {
        PelneTroParagraphSmallText(
            modifier = Modifier.padding(
                start = spacing16,
                top = MainTheme.dimens.spacing28,
                end = spacing16,
                bottom = 0.dp
            ),
            text = stringResource(id = R.string.dot_settings_maximum_dots)
        )
    } else {
        // The weighted spacer fills the remaining column height, pushing the button dock to the
        // bottom of the screen.
        Box(modifier = Modifier.weight(1f))
        PelneTroButtonDock {
            PelneTroPrimaryButton(text = stringResource(id = R.string.dot_settings_title_enroll_dot),
                onClick = { onEnrollADotButton() })
        }
    }
}
