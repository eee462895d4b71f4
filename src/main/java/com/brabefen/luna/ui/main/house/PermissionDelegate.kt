/*
 * Works out which runtime permissions the Bluetooth, location and Wi-Fi scanning features still
 * lack. Each method picks a list for the running Android version and filters it with
 * checkSelfPermission. The needs* methods turn those lists into booleans, and
 * requestBlePermissions asks an activity for whatever Bluetooth permissions are missing. The
 * object holds only two constants, so its methods can be called in any order.
 */
package com.brabefen.luna.ui.main.house

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
object PermissionDelegate {

    /**
     * Wi-Fi scanning checks fine location only, and both Wi-Fi methods look in this list for a
     * granted entry.
     */
    private val wifiPermissions: List<String> = listOf(Manifest.permission.ACCESS_FINE_LOCATION)

    /** Request code of the Bluetooth permission request. */
    private const val BLUETOOTH_REQUEST_CODE = 4101

    /**
     * Below Android 12 (S), Bluetooth needs fine location, and from S on it needs CONNECT and
     * SCAN. The result keeps only the ungranted ones, so an empty list means nothing is missing.
     */
    @JvmStatic
    fun blePermissions(context: Context): List<String> {
        var permissions = listOf<String>()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            permissions = listOf(
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = listOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            )
        }
        return permissions.filter {
            context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * From Android 10 (Q), background location is added to coarse and fine. For example, on Q with
     * only coarse granted, this returns fine and background.
     */
    @JvmStatic
    fun locationPermissions(context: Context): List<String> {
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            listOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            )
        } else {
            listOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }

        return permissions.filter {
            context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
    }

    @JvmStatic
    fun needsBlePermissions(context: Context): Boolean {
        return blePermissions(context).isNotEmpty()
    }

    @JvmStatic
    fun needsLocationPermissions(context: Context): Boolean {
        return locationPermissions(context).isNotEmpty()
    }

    /**
     * True when no entry of wifiPermissions is granted, which means fine location is missing.
     */
    @JvmStatic
    fun needsWiFiScanningPermissions(context: Context): Boolean {
        return wifiPermissions.filter {
            context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }.isEmpty()
    }

    /**
     * No request is made when nothing is missing. The answer reaches the activity's
     * onRequestPermissionsResult with BLUETOOTH_REQUEST_CODE.
     */
    @JvmStatic
    fun requestBlePermissions(activity: Activity) {
        val permissions = blePermissions(activity).toTypedArray()

        if (permissions.isNotEmpty()) {
            activity.requestPermissions(permissions, BLUETOOTH_REQUEST_CODE)
        }
    }

    /**
     * Returns fine location when no entry of wifiPermissions is granted, and an empty list
     * otherwise.
     */
    @JvmStatic
    fun wifiScanningPermissions(context: Context): List<String> {
        val grantedPermissions = wifiPermissions.filter {
            context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }

        return mutableListOf<String>().apply {
            if (grantedPermissions.isEmpty()) add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }
}
