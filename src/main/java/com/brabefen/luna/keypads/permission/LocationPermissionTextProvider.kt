/*
 * Supplies the localized title, description and button text for a location permission prompt,
 * choosing strings by whether the permission was permanently denied and, for descriptions, whether
 * the device runs Android 12 (S) or later.
 */
package com.brabefen.luna.keypads.permission

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

class LocationPermissionTextProvider : PermissionTextProvider {

  @Composable
  override fun getTitle(permanentlyDenied: Boolean) = stringResource(R.string.location_permission_title)

  @Composable
  override fun getDescription(permanentlyDenied: Boolean) = when {
    // Branch order matters: the permanently denied cases are tested before the plain SDK check, so
    // a denied Android 12 device gets this string rather than the "is required" one.
    permanentlyDenied and (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) -> stringResource(R.string.description_location_permission)
    permanentlyDenied -> stringResource(R.string.description_location_permission_below_s)
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> stringResource(R.string.description_location_permission_is_required_s)
    else -> stringResource(R.string.description_location_permission_is_required_below_s)
  }

  @Composable
  override fun getButtonText(permanentlyDenied: Boolean) = if (permanentlyDenied) {
    stringResource(R.string.continue_in_settings)
  } else {
    stringResource(R.string.start_scanning)
  }
}
