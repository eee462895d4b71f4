/*
 * Builds the body of the cloud storage videos screen inside a Box. The Box holds a tappable time
 * header, a divider, and then one of three things: a loading view, an empty view or a lazy list of
 * cloud events. Tapping the header passes true to setSheetOpen on the shared sheetOpen state. The
 * date picker sheet is composed only while isSheetOpen reports it open and uiState.dates has
 * entries, and dismissing the sheet passes false back. When uiState.expiredSubscription is set, an
 * alert shows the device's lockName and expiredDate. Confirming the alert reports the device id
 * through onExpiredDeviceSelected, and cancelling it calls onAlertAction.
 */
package com.brabefen.luna.settings.subscriptions.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.Divider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.model.subscription.SubscriptionExpiringDetail
import com.brabefen.luna.settings.subscriptions.vm.CloudVideoActivityUiState
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Reads all screen data from uiState and sheetOpen and reports user actions only through its
 * callbacks. It calls no remember itself, so recomposition depends on the caller supplying fresh
 * uiState and on writes to sheetOpen.
 */
@Composable
private fun CloudVideoContentLambda(
    paddingValues: PaddingValues,
    uiState: CloudVideoActivityUiState,
    sheetState: SheetState,
    context: Context,
    onDateSelected: (eventTimeInMills: String, startTimeLocal: Long) -> Unit,
    sheetOpen: MutableState<Boolean>,
    onExpiredDeviceSelected: (idToSelect: String) -> Unit,
    onAlertAction: () -> Unit,
    onTimeSelected: (String) -> Unit,
) {
    // Box stacks its children in declaration order, so the alert and the bottom sheet, declared
    // after the Column, are drawn over the header and list.
    Box(modifier = Modifier
        .padding(paddingValues)
        .fillMaxSize(), contentAlignment = Alignment.TopStart,
        content = {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                content = {
                    Row(modifier = Modifier
                        .padding(
                            start = MainTheme.dimens.spacing20, top = MainTheme.dimens.spacing16
                        )
                        .clickable {
                            // The header row is the only place shown that opens the date picker;
                            // it writes to the same sheetOpen state that the sheet's dismissal
                            // resets.
                            openDatePicker(sheetOpen)
                        },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                        content = {
                            PelneTroLabelMediumText(
                                modifier = Modifier.padding(end = TinySpacing),
                                text = uiState.selectTime
                            )
                            PelneTroIcon(iconId = Icons.CHEVRON_DOWN)
                        })
                    Divider(
                        modifier = Modifier
                            .padding(
                                start = MainTheme.dimens.spacing16,
                                top = MainTheme.dimens.spacing8,
                                end = MainTheme.dimens.spacing16,
                                bottom = MainTheme.dimens.spacing8
                            ),
                        color = MainTheme.colors.dialogPrimary
                    )
                    if (uiState.isLoadingSelectData) {
                        /* Loading screen*/
                        LoadingScreen()
                    } else if (uiState.cloudEvents.isEmpty()) {
                        /* No videos to play*/
                        NoVideosScreen()
                    } else if (uiState.cloudEvents.isNotEmpty()) {
                        // Reached only when loading is false and cloudEvents has at least one
                        // entry. Loading is tested first, so a non-empty cloudEvents stays hidden
                        // while isLoadingSelectData is true.
                        LazyColumn(
                            modifier = Modifier
                                .padding(top = MainTheme.dimens.spacing8)
                                .fillMaxSize(),
                            content = {
                                addCloudEventItems(uiState, context, onDateSelected)
                            })
                    }
                })
            uiState.expiredSubscription?.let { device ->
                PelneTroAlert(
                    title = stringResource(R.string.title_subscription_cloud_storage_has_expired),
                    message = stringResource(
                        R.string.message_declaration_cloud_storage_has_expired,
                        device.lockName.orEmpty(),
                        device.expiredDate.orEmpty()
                    ),
                    dismissOnClickOutside = false,
                    confirmButtonText = stringResource(id = R.string.button_alert_reactive_text),
                    dismissButtonText = stringResource(id = R.string.button_cancel_text),
                    onConfirmClick = {
                        selectExpiredDevice(onExpiredDeviceSelected, device)
                    },
                    onDismissClick = onAlertAction
                )
            }
            if (isSheetOpen(sheetOpen) && uiState.dates.isNotEmpty()) {
                // Drag gestures are turned off and no drag handle is drawn. onDismissRequest
                // passes false to setSheetOpen, which makes the surrounding check fail and removes
                // the sheet from composition. The sheet also disappears if uiState.dates becomes
                // empty, even when sheetOpen still holds true.
                ModalBottomSheet(onDismissRequest = {
                    closeDatePicker(sheetOpen)
                },
                    sheetState = sheetState,
                    sheetGesturesEnabled = false,
                    containerColor = MainTheme.colors.backgroundPrimary,
                    dragHandle = null,
                    contentWindowInsets = { BottomSheetInsets },
                    content = { DatePickerBottomSheet(onTimeSelected, uiState, sheetOpen) })
            }
        })

}

/**
 * Adds one lazy item per cloud event, drawn by CloudVideoItem; tapping an item's thumbnail passes
 * the event's uri and videoExpiredAt to onDateSelected.
 */
private fun LazyListScope.addCloudEventItems(
    uiState: CloudVideoActivityUiState,
    context: Context,
    onDateSelected: (eventTimeInMills: String, startTimeLocal: Long) -> Unit
) {
    // One CloudVideoItem is built per call and captures the current cloudEvents list. Each lazy
    // item then calls it with the item scope and its index.
    val cloudVideoItem = CloudVideoItem(uiState.cloudEvents, context, onDateSelected)
    // No key is passed, so items are identified by position. With three events, indexes 0, 1 and 2
    // map to cloudEvents[0], [1] and [2].
    items(count = uiState.cloudEvents.size, itemContent = { index -> cloudVideoItem(this, index) })
}

/**
 * Only the deviceId is forwarded; lockName and expiredDate are used solely to fill the alert
 * message.
 */
private fun selectExpiredDevice(
    onExpiredDeviceSelected: (idToSelect: String) -> Unit,
    expiredDevice: SubscriptionExpiringDetail,
) {
    onExpiredDeviceSelected(expiredDevice.deviceId)
}


/**
 * Called from the header row's click handler.
 */
private fun openDatePicker(sheetOpen: MutableState<Boolean>) {
    sheetOpen setSheetOpen true
}

/**
 * Called when the bottom sheet requests dismissal.
 */
private fun closeDatePicker(sheetOpen: MutableState<Boolean>) {
    sheetOpen setSheetOpen false
}
