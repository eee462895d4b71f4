package com.brabefen.luna.cameras

import android.content.Context
import com.brabefen.luna.utils.isPermissionGranted

/** Whether this app holds every one of [permissions]. */
fun areAllPermissionsGranted(context: Context, permissions: Array<String>): Boolean =
    permissions.all { isPermissionGranted(context, it) }
