/*
 * Renders a user detail screen with an avatar, a display name and a clickable list of alarm
 * devices, plus a design-time preview that feeds it sample devices. UserDetailsScreen nests theme,
 * surface, box and scaffold, then fills a vertically scrolling column. AlarmDevicesSection turns
 * each named device into a row whose click hands that device back through onDeviceClick. The
 * avatar picture and initials come from User.currentUser(), not from the userName parameter, so
 * the two can disagree.
 */
package com.brabefen.luna.alarms.devices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview

import coil.compose.rememberAsyncImagePainter

import com.brabefen.luna.alarms.MockAlarmDevices
import com.brabefen.luna.alarms.R
import com.brabefen.luna.alarms.data.mapper.toAlarmHub
import com.brabefen.luna.alarms.data.mapper.toAlarmKeypad
import com.brabefen.luna.alarms.data.mapper.toKeyFob
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.model.User
import com.pelnetro.design.composables.PelneTroHeaderMediumText
import com.pelnetro.design.composables.PelneTroLargeAvatar
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer12
import com.pelnetro.design.composables.listItem.PelneTroLargeIconListItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Preview only: both callbacks are no-ops, so clicks and back navigation do nothing here.
 */
@Preview
@Composable
fun UserDetailsScreenPreview() {
    val userName = "Jordan Ellis"
    // The explicit AlarmDevice type argument lets the siren and the three DTO-mapped devices share
    // one list.
    val devices = listOf<AlarmDevice>(
        MockAlarmDevices.siren,
        MockAlarmDevices.keyFobDto.toKeyFob(),
        MockAlarmDevices.alarmKeypadDto.toAlarmKeypad(),
        MockAlarmDevices.alarmHubDto.toAlarmHub()
    )

    UserDetailsScreen(
        userName = userName,
        devices = devices,
        onDeviceClick = {},
        onBackClick = {}
    )
}

/**
 * Back navigation and device selection are left to the caller through the two callbacks. This
 * composable holds no state of its own beyond remembered painters and scroll state.
 */
@Composable
fun UserDetailsScreen(
    userName: String,
    devices: List<AlarmDevice>,
    onDeviceClick: (AlarmDevice) -> Unit,
    onBackClick: () -> Unit
) {
    // The painter is remembered, so the picture loads asynchronously and is not refetched on every
    // recomposition.
    val userImage = rememberAsyncImagePainter(User.currentUser().pictureUrl)
    // Takes the first character of each name, e.g. "Ada" and "Lovelace" give "AL". An empty first
    // or last name makes first() throw NoSuchElementException.
    val userShortName = "${User.currentUser().firstName.first()}${User.currentUser().lastName.first()}"


    MainTheme {
        Surface(
            modifier = Modifier.fillMaxSize()
        ) {
            Box(
                contentAlignment = Alignment.TopStart
            ) {
                // The scaffold passes paddingValues to the content so the column starts below the
                // top bar.
                Scaffold(
                    topBar = { PelneTroTopBar(
                        title = "$userName (${stringResource(id = R.string.Generic_self)})",
                        leftIcon = Icons.ARROW_LEFT.resId,
                        onLeftClick = onBackClick
                    ) },
                    content = { paddingValues ->
                        Column(
                            modifier = Modifier
                                .padding(paddingValues)
                                .fillMaxSize().verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            PelneTroVerticalSpacer12()

                            //Avatar and Display Name
                            PelneTroLargeAvatar(
                                imageUrl = userImage,
                                initials = userShortName
                            )

                            // The name gets 16-unit vertical spacing to separate it from the
                            // avatar and the section header.
                            PelneTroHeaderMediumText(
                                modifier = Modifier.padding(
                                    vertical = MainTheme.dimens.spacing16
                                ),
                                text = userName
                            )

                            PelneTroSectionHeader(
                                title = stringResource(R.string.AlarmHub_Type)
                            )

                            // This section displays all the alarm devices
                            AlarmDevicesSection(
                                devices = devices,
                                onDeviceClick = onDeviceClick
                            )

                        }
                    }
                )
            }
        }
    }
}

/**
 * Emits the rows directly rather than through a lazy list, so every device is composed at once
 * inside the caller's scrolling column.
 */
@Composable
fun AlarmDevicesSection(
    devices: List<AlarmDevice>,
    onDeviceClick: (AlarmDevice) -> Unit
) {
    // Rows appear in the same order as the devices list.
    devices.forEach { device ->
        val name = device.name
        // Devices with a null name get no row at all, including hubs, even though a hub's label
        // does not use its name.
        if (name != null) {
            // Example: a hub, a keypad with a null name and a siren named "S" give two rows, the
            // generic hubs label and then "S".
            PelneTroLargeIconListItem(
                onClick = { onDeviceClick(device) },
                line1 = if(device is AlarmHub) stringResource(R.string.Generic_allHubs) else name,
                line2 = "Owner (Maple House)",
                assetDrawableResId = device.icon
            )
        }
    }
}
