/*
 * Holds one lock a managed user can reach, filled by Gson through the @SerializedName keys: the
 * lock's id, name and HouseUserRulesData rule, plus one string per credential kind.
 */
package com.quabevan.model.data.manageduser

import com.quabevan.model.data.HouseUserRulesData
import com.google.gson.annotations.SerializedName

/**
 * Only uiWarning and palm are declared nullable; the JSON key contactlessKey fills rfidAccess, so
 * the annotations, not the property names, decide which key fills each field.
 */
data class UserAccessibleLockData (
    @SerializedName("lockID") val lockId : String,
    @SerializedName("lockName") val lockName : String,
    @SerializedName("rule") val rules : HouseUserRulesData,
    @SerializedName("accessLevel") val accessLevel : String,
    @SerializedName("entryCode") val entryCode : String,
    @SerializedName("contactlessKey") val rfidAccess : String,
    @SerializedName("fingerprintAccess") val fingerprintAccess : String,
    @SerializedName("face") val face : String,
    @SerializedName("associatedPinToFinger") val associatedPinToFinger : String,
    @SerializedName("uiWarning") val uiWarning : String?,
    @SerializedName("inside_door_pin") val insideDoorPin : String,
    @SerializedName("palm") val palm : String?
)
