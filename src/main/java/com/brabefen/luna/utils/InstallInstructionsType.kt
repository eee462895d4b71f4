/*
 * Names the kinds of install and registration instructions as a Parcelable enum, so a chosen kind
 * can be passed in Android bundles.
 */
package com.brabefen.luna.utils

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
enum class InstallInstructionsType : Parcelable {
  LockInstallInstructions,
  UnityModuleInstallInstructions,
  DoorSenseInstallInstructions,
  UnityModuleRegistrationInstructions,
  UnityModuleRegistrationConfirmation,
  UnrecognizedDeviceInstallInstructions,
  MatrixModuleInstallInstructions,
  DpsTiltInstallInstructions,
  DpsMagnetInstallInstructions
}
