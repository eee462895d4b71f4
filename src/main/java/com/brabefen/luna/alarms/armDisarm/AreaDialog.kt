/*
 * Shows one alarm area in a modal dialog: a fixed-height card holding a top bar and a body picked
 * from the area modal state in the view state. The top bar closes the dialog. With full access and
 * no error, it also offers a settings button that passes the area id on and then closes the
 * dialog. The body shows a spinner while loading, or a message and help button on error. In any
 * other state it shows the arming icons and the dynamic banner, handing the arm, disarm and
 * add-sensor callbacks through unchanged. All state comes from the caller; this code only reads it
 * and forwards user actions.
 */
package com.brabefen.luna.alarms.armDisarm

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Alignment.Companion.CenterHorizontally
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.brabefen.luna.alarms.model.ArmState
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelLargeText
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun AreaDialog(
    viewState: AlarmDashboardViewState,
    cardData: AreaCardData,
    closeAreaDialog: () -> Unit,
    showAddSensorsDialog: (areaId: String, ArmState) -> Unit,
    armAlarm: (areaId: String, ArmState) -> Unit,
    disarmAlarm: (areaId: String) -> Unit,
    openAreaSettings: (areaId: String) -> Unit,
    areaBannerState: DynamicBannerViewState,
    launchAreaHelpContent: () -> Unit
) {
    // With default DialogProperties, a back press or a tap outside the card both call
    // closeAreaDialog, the same callback the close icon uses.
    Dialog(
        onDismissRequest = closeAreaDialog,
        properties = DialogProperties()
    ) {
        // The card height is fixed at 340dp, so the body Box below the top bar fills whatever
        // height the bar leaves.
        Card(
            modifier = Modifier
                .height(340.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(MainTheme.dimens.spacing8)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxHeight()
            ) {
                AreaCardTopBar(
                    data = cardData,
                    onClose = closeAreaDialog,
                    onOpenSettings = openAreaSettings,
                    accessState = viewState.accessState,
                    areaModalState = viewState.areaModalState
                )
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // Any state other than SHOW_LOADING or SHOW_ERROR falls into the else branch
                    // and shows the arming controls.
                    when (viewState.areaModalState) {
                        AreaModalState.SHOW_LOADING ->
                            PelneTroProgressSpinner(
                                contentDescription = stringResource(R.string.loadingAreaData)
                            )

                        AreaModalState.SHOW_ERROR -> Column(
                            verticalArrangement = Arrangement.SpaceEvenly,
                            horizontalAlignment = CenterHorizontally
                        ) {
                            PelneTroIcon(
                                modifier = Modifier.size(MainTheme.dimens.spacing48),
                                icon = Icons.EXCLAMATION_CIRCLE
                            )
                            PelneTroLabelMediumText(
                                modifier = Modifier.padding(MainTheme.dimens.spacing16),
                                text = stringResource(id = R.string.noDataForArea, cardData.name),
                                textAlign = TextAlign.Center
                            )
                            PelneTroTertiaryButton(
                                text = stringResource(id = R.string.needHelp),
                                onClick = launchAreaHelpContent
                            )
                        }
                        else -> Column(horizontalAlignment = CenterHorizontally) {
                            // These three spacers have equal weight, so the leftover height is
                            // split into thirds: one above the icons, one between the icons and
                            // the banner, and one below the banner.
                            Spacer(modifier = Modifier.weight(1f))
                            // Whether arming or the add-sensors dialog is offered depends on
                            // hasSensors and the icon set state, both handled inside this
                            // composable with the callbacks passed here.
                            AlarmDashboardArmingIcons(
                                areaIconSetState = viewState.areaIconSetState,
                                hasSensors = cardData.hasSensors,
                                areaId = cardData.areaId,
                                armAlarm = armAlarm,
                                disarmAlarm = disarmAlarm,
                                showAddSensorsDialog = showAddSensorsDialog,
                                armingProgress = viewState.armingProgress,
                                progressSize = .9f
                            )
                            Spacer(modifier = Modifier.weight(1f))
                            AlarmDashboardDynamicBanner(
                                dynamicBannerState = areaBannerState
                            )
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

/**
 * The data parameter is nullable; when it is null, the title shows an empty string.
 */
@Composable
private fun AreaCardTopBar(
    data: AreaCardData?,
    onClose: () -> Unit,
    onOpenSettings: (areaId: String) -> Unit,
    accessState: AccessState,
    areaModalState: AreaModalState
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(MainTheme.dimens.spacing16),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // The row's weights are 1, 5 and 1, so the close icon gets 1/7 of the width, the title 5/7
        // and the settings icon 1/7. When the settings icon is hidden, the weights sum to 6 and
        // the title widens to 5/6.
        PelneTroIcon(
            modifier = Modifier
                .clickable { onClose() }
                .weight(1f),
            icon = Icons.XMARK
        )
        PelneTroLabelLargeText(
            modifier = Modifier.weight(5f),
            text = data?.name ?: "",
            textAlign = TextAlign.Center
        )
        // Settings are hidden for any access state other than FULL_ACCESS, and also during
        // SHOW_ERROR, even with full access.
        if (accessState == AccessState.FULL_ACCESS && areaModalState != AreaModalState.SHOW_ERROR) {
            PelneTroIcon(
                modifier = Modifier
                    .clickable {
                        // Settings are requested before the dialog is closed. If data is null, an
                        // empty string is passed as the area id.
                        onOpenSettings(data?.areaId ?: "")
                        onClose()
                    }
                    .weight(1f),
                icon = Icons.COG
            )
        }
    }
}
