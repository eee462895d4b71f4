/*
 * Lists the all-devices bottom-sheet actions, each pairing a design-system icon with its label's
 * string resource; the view model offers all three in declaration order.
 */
package com.brabefen.luna.main.house.devices

import androidx.annotation.StringRes
import com.brabefen.luna.R
import com.pelnetro.design.theme.Icons

/**
 * contentResId must be a string resource id, which the annotation lets lint check.
 */
enum class AllDevicesBottomActionType(
    val icon: Icons,
    @StringRes val contentResId: Int
) {
    ADD_NEW_DEVICES(
        icon = Icons.DEVICE,
        contentResId = R.string.all_devices_screen_add_devices_action_item_title
    ),
    CREATE_SECURITY_AREA(
        icon = Icons.SECURITY_AREA,
        contentResId = R.string.all_devices_screen_create_security_area_action_item_title
    ),
    CREATE_WINDOW_GROUP(
        icon = Icons.DEVICE_WA_GROUP,
        contentResId = R.string.all_devices_screen_create_windows_group_action_item_title
    );
}
