package com.brabefen.luna.keypads.permission

import androidx.compose.runtime.Composable

/** The texts of a permission request screen, which change once the permission is permanently denied. */
interface PermissionTextProvider {
    @Composable
    fun getTitle(permanentlyDenied: Boolean): String

    @Composable
    fun getDescription(permanentlyDenied: Boolean): String

    @Composable
    fun getButtonText(permanentlyDenied: Boolean): String
}
