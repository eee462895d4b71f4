/*
 * Draws a screen with a back-navigating top bar above a column of switch rows, one for each motion
 * detection type. The composable keeps no state of its own: every switch's checked value is read
 * from motionSettings. Each toggle only reports the new value and its SwitchType through
 * onSettingChange, so a switch appears to change only after the caller passes in updated settings.
 * A row for a nullable type is left out when its value is null. The pet, package and vehicle rows
 * are disabled and shown unchecked when their key appears in unsupportedSettings.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.model.doorbell.dto.DoorbellDto.UnsupportedSetting.UnsupportedKey
import com.brabefen.luna.model.doorbell.dto.DoorbellDto.UnsupportedSetting.UnsupportedReason
import com.brabefen.luna.model.doorbell.settings.EagleSettings
import com.pelnetro.design.composables.PelneTroHeaderSmallText
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.listItem.PelneTroCompactSwitchItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * The onSettingChange lambda gets the requested new value, not the current one. Only whether a key
 * is present in unsupportedSettings matters here; the mapped UnsupportedReason is never read.
 */
@Composable
fun CameraMotionTypesScreen(
    motionSettings: EagleSettings.MotionDetection,
    unsupportedSettings: Map<UnsupportedKey, UnsupportedReason>,
    onSettingChange: (enabled: Boolean, settingType: SwitchType) -> Unit,
    onNavigateBack: () -> Unit,
    showSectionHeader: Boolean,
) {
    // The Scaffold's content padding is applied to the Column so the first rows start below the
    // top bar rather than under it.
    Scaffold(
        topBar = {
            PelneTroTopBar(
                title = stringResource(id = R.string.notification_settings),
                navigationIcon = Icons.ARROW_LEFT.resId,
                onNavigationClick = onNavigateBack
            )
        },
        content = { paddingVals ->
            Column(
                modifier = Modifier.padding(paddingVals),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                PelneTroParagraphMediumText(
                    modifier = Modifier.padding(MainTheme.dimens.spacing16),
                    text = stringResource(R.string.notification_motion_type)
                )

                // This is the only row shown whatever motionSettings holds; a null other counts as
                // unchecked because of the == true test. For example, with other = null the switch
                // is off, and flipping it calls onSettingChange(true, OTHER_DETECTION).
                PelneTroCompactSwitchItem(
                    title = stringResource(R.string.motion_detection_other),
                    icon = R.drawable.ic_other,
                    iconTint = Color.Unspecified,
                    checked = motionSettings.other == true,
                    onCheckedChange = {
                        onSettingChange(it, SwitchType.OTHER_DETECTION)
                    }
                )

                // The human row appears only when human is non-null and has no supported check, so
                // it is never disabled by unsupportedSettings.
                motionSettings.human?.let {
                    PelneTroCompactSwitchItem(
                        title = stringResource(R.string.motion_detection_human),
                        icon = R.drawable.ic_human,
                        iconTint = Color.Unspecified,
                        checked = it,
                        onCheckedChange = {
                            onSettingChange(it, SwitchType.HUMAN_DETECTION)
                        }
                    )
                }

                // When shown, the header separates the human row above it from the pet, package
                // and vehicle rows below it.
                if (showSectionHeader) {
                    PelneTroHeaderSmallText(
                        modifier = Modifier
                            .padding(horizontal = MainTheme.dimens.spacing16)
                            .padding(
                                top = MainTheme.dimens.spacing24,
                                bottom = MainTheme.dimens.spacing8
                            ),
                        text = stringResource(R.string.accessories)
                    )
                }

                // A detection type listed as unsupported is shown unchecked and cannot be toggled
                val petSupported =
                    !unsupportedSettings.containsKey(UnsupportedKey.MOTION_DETECTION_PET)
                val packageSupported =
                    !unsupportedSettings.containsKey(UnsupportedKey.MOTION_DETECTION_PACKAGE)
                val vehicleSupported =
                    !unsupportedSettings.containsKey(UnsupportedKey.MOTION_DETECTION_VEHICLE)

                // With pet = true and the PET key present, petSupported is false, so the switch
                // shows unchecked and cannot be toggled. The stored true is left as it is and
                // nothing is sent.
                motionSettings.pet?.let {
                    PelneTroCompactSwitchItem(
                        title = stringResource(R.string.motion_detection_pet),
                        icon = R.drawable.ic_pet,
                        iconTint = Color.Unspecified,
                        checked = it && petSupported,
                        enabled = petSupported,
                        onCheckedChange = {
                            onSettingChange(it, SwitchType.PET_DETECTION)
                        }
                    )
                }

                // Follows the pet rule, gated by the PACKAGE key; the field read is packages.
                motionSettings.packages?.let {
                    PelneTroCompactSwitchItem(
                        title = stringResource(R.string.motion_detection_package),
                        icon = R.drawable.ic_package,
                        iconTint = Color.Unspecified,
                        checked = it && packageSupported,
                        enabled = packageSupported,
                        onCheckedChange = {
                            onSettingChange(it, SwitchType.PACKAGE_DETECTION)
                        }
                    )
                }

                // Follows the same rule, gated by the VEHICLE key. A null vehicle hides the row
                // even when the type is supported.
                motionSettings.vehicle?.let {
                    PelneTroCompactSwitchItem(
                        title = stringResource(R.string.motion_detection_vehicle),
                        icon = R.drawable.ic_vehicle,
                        iconTint = Color.Unspecified,
                        checked = it && vehicleSupported,
                        enabled = vehicleSupported,
                        onCheckedChange = {
                            onSettingChange(it, SwitchType.VEHICLE_DETECTION)
                        }
                    )
                }
            }
        }
    )
}
