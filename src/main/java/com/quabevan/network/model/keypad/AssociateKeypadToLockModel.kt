/*
 * Links a keypad to a lock by identifiers and serial number; Gson maps the JSON keys, and
 * Parcelize lets it pass between Android components.
 */
package com.quabevan.network.model.keypad

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the Parcelable code, so each property must stay a parcel-supported type.
 */
@Parcelize
data class AssociateKeypadToLockModel(
    @SerializedName("keypadID")
    val keypadId: String?,

    @SerializedName("serialNumber")
    val keypadSerialNumber: String?,

    @SerializedName("lockID")
    val lockId: String?
) : Parcelable
