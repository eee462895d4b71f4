/*
 * A closed set of permission-prompt variants, each a singleton holding an optional icon and
 * optional string resource ids for the title, body and secondary button. Bluetooth and
 * HomeBluetooth choose their texts by comparing the running SDK level with S. The companion object
 * hands four of the objects to Java callers as static getters.
 */
package com.brabefen.luna.ui.common

import android.os.Build
import androidx.annotation.StringRes
import com.brabefen.luna.R
import com.pelnetro.design.theme.Icons

/**
 * Every shown object passes non-null values, so null for these fields only comes from subclasses
 * that pass it.
 */
sealed class PermissionCheckingType(
    val icon: Icons?,
    @StringRes val titleId: Int?,
    @StringRes val contentId: Int?,
    @StringRes val secondaryButtonTextId: Int?
) {
    /**
     * Below API 31 (S) the v30 title and body are picked. The check runs once, when the object is
     * first initialized, so the texts stay fixed for the process.
     */
    data object Bluetooth: PermissionCheckingType(
        Icons.LOCATION,
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) R.string.bluetooth_title_v30 else R.string.bluetooth_title,
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) R.string.bluetooth_body_v30 else R.string.bluetooth_body,
        R.string.button_skip
    )
    data object WifiScanning: PermissionCheckingType(
        Icons.LOCATION,
        R.string.bluetooth_title_v30,
        R.string.wifi_scanning_body,
        R.string.button_skip
    )

    data object ChoosePhoto: PermissionCheckingType(
        Icons.IMAGE,
        R.string.permission_chooseHousePhoto_title,
        R.string.permission_chooseHousePhotoFromHome_body,
        R.string.button_skip
    )
    data object HomeBluetooth: PermissionCheckingType(
        Icons.LOCATION,
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) R.string.bluetooth_title_v30 else R.string.bluetooth_title,
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) R.string.homeBluetooth_body_v30 else R.string.homeBluetooth_body_v31,
        R.string.button_skip
    )
    data object ChooseHousePhoto: PermissionCheckingType(
        Icons.IMAGE,
        R.string.permission_chooseHousePhoto_title,
        R.string.permission_chooseHousePhoto_body,
        R.string.button_skip
    )
    data object TakePhoto: PermissionCheckingType(
        Icons.CAMERA,
        R.string.permission_camera_title,
        R.string.permission_takePhotoFromHome_body,
        R.string.button_skip
    )
    /**
     * This is the only variant whose secondary button reads cancel instead of skip.
     */
    data object CameraScanQR: PermissionCheckingType(
        Icons.CAMERA,
        R.string.permission_camera_title,
        R.string.camera_scanQR_body,
        R.string.button_cancel
    )
    data object TakeHousePhoto: PermissionCheckingType(
        Icons.CAMERA,
        R.string.permission_camera_title,
        R.string.permission_takeHousePhoto_body,
        R.string.button_skip
    )

    companion object {
        // @JvmStatic lets Java call PermissionCheckingType.getChooseHousePhoto() without going
        // through Companion. It returns the same singleton as the nested object.
        @JvmStatic
        val chooseHousePhoto: ChooseHousePhoto
            get() = ChooseHousePhoto

        @JvmStatic
        val choosePhoto: ChoosePhoto
            get() = ChoosePhoto

        @JvmStatic
        val takeHousePhoto: TakeHousePhoto
            get() = TakeHousePhoto

        @JvmStatic
        val takePhoto: TakePhoto
            get() = TakePhoto
    }
}
