/*
 * Draws the empty houses screen from EmptyHousesViewModel's state flow: a top bar, a list of
 * houses to pick, and a docked delete button. Pressing delete only opens a confirmation alert held
 * in local state. Confirming sends DeleteSelected to the view model, whose new state then redraws
 * the list and the button. Two more composables supply the list's intro text and its section
 * header.
 */
package com.brabefen.luna.ui.main.keychain.emptyhouse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.theme.MainTheme

/**
 * The empty houses screen: the houses without devices, each with a checkbox, above the button that
 * deletes the picked ones once the user confirms.
 */
@Composable
fun EmptyHousesScreen(
    viewModel: EmptyHousesViewModel,
    statusBarColor: Int,
    onNavigateBack: () -> Unit,
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, and each
    // new state recomposes the screen.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Held only in this composition and not saved, so the alert closes if the screen is recreated.
    val confirmDelete = remember { mutableStateOf(false) }
    MainTheme {
        Scaffold(
            topBar = {
                PelneTroTopBar(
                    title = stringResource(R.string.keychain_empty_houses_button),
                    navIcon = R.drawable.ic_arrow_back,
                    containerColor = Color(statusBarColor),
                    onNavClick = onNavigateBack,
                )
            },
        ) { padding ->
            ConstraintLayout(modifier = Modifier.fillMaxSize()) {
                val (list, footer) = createRefs()
                // The scaffold's padding keeps the list clear of the top bar. With no houses, the
                // list shows the intro and a message instead of rows, and rows cannot be picked
                // while a delete runs.
                LazyColumn(
                    modifier = Modifier
                        .constrainAs(list, ListConstraints(footer, 0.dp))
                        .padding(padding),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                    content = EmptyHousesListContent(uiState, uiState.houses.isNotEmpty(), viewModel::onAction),
                )
                PelneTroButtonDock(modifier = Modifier.constrainAs(footer, FooterConstraints)) {
                    // ButtonContent gets true only when at least one house is picked and no delete
                    // is running. For example, two picks during a delete give false. It also gets
                    // the alert flag.
                    ButtonContent(uiState.selectedHouseIds.isNotEmpty() && !uiState.isDeleting, confirmDelete).ButtonContent()
                }
            }
        }
        // The alert is drawn after the Scaffold, on top of it. Each of its three exits closes it,
        // and only the primary one also deletes.
        if (confirmDelete.value) {
            PelneTroAlert(
                title = stringResource(R.string.empty_houses_delete_title),
                text = stringResource(R.string.empty_houses_delete_text),
                primaryText = stringResource(R.string.btn_confirm),
                onPrimaryClick = {
                    confirmDelete.value = false
                    viewModel.onAction(EmptyHousesAction.DeleteSelected)
                },
                secondaryText = stringResource(R.string.btn_cancel),
                onSecondaryClick = { confirmDelete.value = false },
                onDismiss = { confirmDelete.value = false },
            )
        }
    }
}

/** The intro at the top of the list: what an empty house is. */
@Composable
fun EmptyHousesScreen() {
    PelneTroParagraphMediumText(
        text = stringResource(R.string.empty_houses_intro),
        modifier = Modifier.padding(all = MainTheme.dimens.spacing16),
    )
}

/** The header above the houses' checkboxes. */
@Composable
fun HeaderItemContent(enabled: Boolean, onHouseSelected: (String) -> Unit) {
    PelneTroSectionHeader(title = stringResource(R.string.empty_houses_header))
}
