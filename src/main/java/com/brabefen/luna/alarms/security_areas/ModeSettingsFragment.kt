package com.brabefen.luna.alarms.security_areas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * The title and description come from the caller. Every click is handed to a callback rather than
 * handled here.
 */
@Composable
fun ModeSettingsScreen(
    title: String,
    description: String,
    onFirstItemClick: () -> Unit,
    onSecondItemClick: () -> Unit,
    onThirdItemClick: () -> Unit,
    onFourthItemClick: () -> Unit,
    onFifthItemClick: () -> Unit,
    onBackClick: () -> Unit
) {

    MainTheme {

        Surface(modifier = Modifier.fillMaxSize()) {

            Scaffold(
                topBar = {
                    PelneTroTopBar(title = title,
                        navIcon = Icons.ARROW_LEFT.resId,
                        onBackClick = onBackClick)
                }) {

                // The Scaffold's content padding keeps the list below the top bar. Without it, the
                // description would be drawn under the bar.
                Column(
                    modifier = Modifier
                        .padding(it)
                        .fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {

                    PelneTroParagraphMediumText(
                        modifier = Modifier.padding(MainTheme.dimens.spacing16),
                        text = description
                    )

                    // Rows are tied to callbacks only by position: activate, modify, delete, add
                    // delay, then manage sensors. Reordering these calls changes which callback
                    // each row fires.
                    PelneTroListItem(
                        title = stringResource(R.string.activate_mode_title),
                        description = stringResource(R.string.arm_id),
                        onItemClicked = onFirstItemClick)

                    // This row and the fourth and fifth have no description line.
                    PelneTroListItem(
                        title = stringResource(R.string.modify_mode_title),
                        onItemClicked = onSecondItemClick)

                    PelneTroListItem(
                        title = stringResource(R.string.delete_mode),
                        description = stringResource(R.string.delete_mode_description),
                        onItemClicked = onThirdItemClick)

                    PelneTroListItem(
                        title = stringResource(R.string.add_delay_title),
                        onItemClicked = onFourthItemClick)

                    PelneTroListItem(
                        title = stringResource(R.string.manage_sensors),
                        onItemClicked = onFifthItemClick)
                }
            }
        }
    }
}
