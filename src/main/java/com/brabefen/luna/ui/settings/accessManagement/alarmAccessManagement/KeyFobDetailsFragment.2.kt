package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.AlarmDeviceSettingsViewModel
import com.brabefen.luna.alarms.devices.DigitalPersonalCodeViewModel
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.KeyFob
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer20
import com.pelnetro.design.composables.PelneTroVerticalSpacer50
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.flow.collectLatest

/**
 * Details screen for one alarm device. It shows the product image, the key fob details, and a dock
 * with send and cancel buttons. A success banner appears after credentials are updated.
 */
@Composable
fun KeyFobDetailsScreen(
    settingsViewModel: AlarmDeviceSettingsViewModel,
    digitalPersonalCodeViewModel: DigitalPersonalCodeViewModel,
    selectedAreaIds: MutableList<String>,
    bannerColor: Int,
    onBackClick: () -> Unit,
    onSecondaryClick: () -> Unit,
    onTertiaryClick: () -> Unit,
    onAreaClick: () -> Unit,
    onRemoveClick: () -> Unit,
    device: AlarmDevice?
) {
    val loading by settingsViewModel.loading.collectAsState()
    val resources by settingsViewModel.deviceResources.collectAsState()
    val bannerShown = remember { mutableStateOf(false) }
    val productImageUrl = remember { mutableStateOf("") }

    // Keyed on Unit, so it starts collecting once when the screen enters composition and does not
    // restart on recomposition. Null emissions are skipped. Any non-null value turns the banner
    // on, and only the banner's dismissal turns it off again.
    LaunchedEffect(Unit) {
        digitalPersonalCodeViewModel.credentialsUpdated.collectLatest { data ->
            data?.let {
                bannerShown.value = true
            }
        }
    }

    BackHandler {
        onBackClick()
    }

    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Box(contentAlignment = Alignment.TopStart) {
                // Written during composition on every pass. When there is no product image URL, it
                // falls back to an empty string.
                productImageUrl.value = resources.mainImageUrls?.productImage ?: ""

                Scaffold(
                    topBar = {
                        PelneTroTopBar(
                            title = stringResource(id = R.string.device_information),
                            onNavClick = onBackClick
                        )
                    }
                ) { padding ->
                    Column(
                        modifier = Modifier
                            .padding(padding)
                            .fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {

                        // Weight 1 gives the list whatever height the button dock leaves. Long
                        // content scrolls and the dock stays below the list.
                        LazyColumn(
                            modifier = Modifier.weight(weight = 1f),
                        ) {
                            item {
                                ProductImage(
                                    url = productImageUrl.value
                                )
                                PelneTroVerticalSpacer20()
                            }

                            item {
                                // For a null device or one that is not a KeyFob, this item is
                                // empty, but the image and buttons still show.
                                if (device is KeyFob) {
                                    val securityAreas = digitalPersonalCodeViewModel.alarmSecurityAreas
                                    DeviceInformation(
                                        fob = device,
                                        selectedAreaIds = selectedAreaIds,
                                        securityAreas = securityAreas,
                                        onAreaClick = onAreaClick,
                                        onRemoveClick = onRemoveClick
                                    )
                                }
                            }

                            item {
                                PelneTroVerticalSpacer50()
                            }
                        }

                        // buttons
                        PelneTroDoubleButtonDock(
                            primaryButton = {
                                PelneTroSecondaryButton(
                                    text = stringResource(id = R.string.access_management_send_product),
                                    onClick = onSecondaryClick
                                )
                            },
                            secondaryButton = {
                                PelneTroTertiaryButton(
                                    text = stringResource(id = R.string.cancel),
                                    onClick = onTertiaryClick
                                )
                            }
                        )
                    }
                }
            }
        }
        // The banner's visibility is driven by bannerShown. onDismissed writes the reported value
        // back so the banner can be shown again on a later update.
        PelneTroPositiveBanner(
            message = stringResource(id = R.string.alarm_management_success),
            visible = bannerShown.value,
            backgroundColor = Color(bannerColor),
            autoDismissDuration = true,
            onDismissed = { bannerShown.value = it }
        )
        // The spinner is shown only while the settings view model reports loading.
        if (loading) {
            ProgressSpinnerModalDefaultText()
        }
    }
}

/**
 * Lists the serial, assigned area, a remove action and battery state for a key fob.
 */
@Composable
fun DeviceInformation(
    fob: KeyFob,
    selectedAreaIds: MutableList<String>,
    securityAreas: MutableList<SecurityArea>,
    onAreaClick: () -> Unit,
    onRemoveClick: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A fob stuck to all areas shows the "all areas" label. Otherwise only the first assigned
        // area id is looked up. The label is blank if the fob has no area or no matching area is
        // found.
        val areaName = if (fob.stickToAllAreas) {
            stringResource(id = R.string.home_devices_all_areas)
        } else {
            if (fob.deviceAreaId.isNotEmpty()) {
                val area = securityAreas.find { area ->
                    area.areaId == fob.deviceAreaId.first()
                }
                area?.name ?: ""
            } else {
                ""
            }
        }
        // serial
        PelneTroListItem(
            text = stringResource(id = R.string.serial),
            description = fob.serial
        )
        // device area
        val displayAreas = stringResource(id = R.string.assigned_areas)
        // Tapping opens area assignment only when there are at least two areas and no area ids are
        // selected yet. Otherwise the tap does nothing.
        PelneTroListItem(
            text = displayAreas,
            description = areaName,
            onClick = {
                if (securityAreas.size > 1) {
                    //Area assignment only possible if it has more than one areas in the system.
                    if (selectedAreaIds.isEmpty()) {
                        onAreaClick()
                    }
                }
            }
        )
        PelneTroListItem(
            text = stringResource(id = R.string.remove_device),
            onClick = onRemoveClick
        )
        // battery status
        PelneTroListItem(
            text = stringResource(id = R.string.battery_status),
            description = if (fob.status.lowBattery) {
                // Battery state has only two levels, taken from the lowBattery flag. The same flag
                // also picks the icon.
                stringResource(id = R.string.low_charge)
            } else {
                stringResource(id = R.string.full_charge)
            },
            trailingIcon = if (fob.status.lowBattery) Icons.BATTERY_LOW.resId else Icons.BATTERY_FULL.resId,
            tint = MainTheme.colors.contentSecondary
        )
    }
}
