package com.brabefen.luna.utils

import android.content.Context

/** Whether the app holds [permission]. */
fun isPermissionGranted(context: Context, permission: String): Boolean = context.isPermissionGranted(permission)
