/*
 * Gson-mapped record of one offline key; JSON "UserID" binds to userId.
 */
package com.quabevan.ble.supporting

import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime

data class OfflineKey(

    @SerializedName("UserID")
    val userId: String,
    val slot: Int,
    val key: String?,
    val created: DateTime?,
    val loaded: DateTime?)
