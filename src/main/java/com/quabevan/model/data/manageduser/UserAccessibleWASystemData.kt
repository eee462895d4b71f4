/*
 * Holds one system a managed user can reach, filled by Gson with the same accessLevel and rule
 * keys as the lock record.
 */
package com.quabevan.model.data.manageduser

import com.quabevan.model.data.HouseUserRulesData
import com.google.gson.annotations.SerializedName

data class UserAccessibleWASystemData (
    @SerializedName("systemID") val systemId : String,
    @SerializedName("hubName") val hubName : String,
    @SerializedName("accessLevel") val accessLevel : String,
    @SerializedName("rule") val rules : HouseUserRulesData
)
