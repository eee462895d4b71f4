/*
 * Shows a list of compatible locks as radio rows and lets the user pick one, then continue or go
 * add a new lock. Selection lives in three remembered state values that the row taps update
 * together. The Continue button stays disabled until a row has been tapped. On Continue, the
 * chosen model is stored on the view model before the continue callback runs. The close icon and
 * system back both call onNavigateBack.
 */
package com.brabefen.luna.ui.setup.barcode2.moduleCompatibleLocks

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.setup.barcode2.models.CompatibleLocksModel
import com.pelnetro.design.composables.PelneTroDivider
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import com.pelnetro.design.composables.listItem.PelneTroRadioItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun ModuleCompatibleSelectLockScreen(
    onNavigateBack: () -> Unit,
    onContinueButtonClicked: () -> Unit,
    viewModel: ModuleCompatibleLocksViewModel,
    controller: NavController = rememberNavController(),
    compatibleLocksList: List<CompatibleLocksModel>,
) {
    // Gates the Continue button; it becomes true on the first row tap and nothing here sets it
    // back to false.
    var hasSelection by remember { mutableStateOf(false) }
    // Compared with each row's lockID to decide which radio item shows as selected.
    var selectedLockId by remember { mutableStateOf("") }
    // Placeholder with every field null; it is only handed to the view model from Continue, which
    // is disabled until a tap has replaced it with a real row model.
    var selectedLock by remember {
        mutableStateOf(
            CompatibleLocksModel(
                null,
                null,
                null,
                null,
            )
        )
    }
    MainTheme {
        Surface(modifier = Modifier.fillMaxWidth()) {
            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        title = stringResource(R.string.compatible_module_locks_nav_bar_title),
                        navigationIcon = Icons.XMARK.resId,
                        onNavigationClick = onNavigateBack
                    )
                }
            ) { paddingValues ->
                LazyColumn(modifier = Modifier
                    .padding(paddingValues)
                    .fillMaxWidth()) {
                    item {
                        PelneTroDivider()
                    }
                    // A row is drawn only when both lockName and lockID are non-null, so models
                    // missing either cannot be selected; houseName may still be null and is passed
                    // as the description.
                    items(compatibleLocksList) { model ->
                        model.lockName?.let { lockName ->
                            model.lockID?.let { lockID ->
                                val houseName = model.houseName
                                PelneTroRadioItem(
                                    label = lockName,
                                    description = houseName,
                                    isSelected = selectedLockId == lockID,
                                    onSelected = { _ ->
                                        hasSelection = true
                                        selectedLockId = lockID
                                        selectedLock = model
                                    }
                                )
                            }
                        }
                    }
                }
                // The height-filling layout lets the button dock be pinned to the bottom edge,
                // separate from the list's height.
                ConstraintLayout(
                    modifier = Modifier.fillMaxHeight()
                ) {
                    val button = createRef()
                    PelneTroDoubleButtonDock(
                        modifier = Modifier.constrainAs(button) {
                            bottom.linkTo(parent.bottom)
                        },
                        primaryButton = {
                            PelneTroPrimaryButton(
                                label = stringResource(R.string.continue_button_text),
                                enabled = hasSelection,
                                onClick = {
                                    viewModel.selectedLockModel = selectedLock
                                    onContinueButtonClicked()
                                }
                            )
                        },
                        secondaryButton = {
                            PelneTroSecondaryButton(
                                label = stringResource(R.string.add_new_lock_bdt),
                                onClick = {
                                    controller.navigate("NewLockRoute")
                                },
                            )
                        },
                    )
                }
                // Sends system back to the same callback as the top bar's close icon, so both
                // exits behave alike.
                BackHandler {
                    onNavigateBack()
                }
            }
        }
    }
}
