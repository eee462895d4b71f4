/*
 * Carries nullable keypad id, keypad serial number and lock id. The JSON key serialNumber fills
 * keypadSerialNumber, and Parcelize generates the Parcelable code.
 */
package com.brabefen.luna.keypads.connectToLock.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class AssociateKeypadToLockModel(
	@SerializedName("keypadID") val keypadID: String?,
	@SerializedName("serialNumber") val keypadSerialNumber: String?,
	@SerializedName("lockID") val lockID: String?
) :  Parcelable
