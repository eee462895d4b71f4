/*
 * Gson-mapped groups of offline key records, one list for each JSON field: created, loaded,
 * deleted and createdhk.
 */
package com.quabevan.ble.supporting

import com.google.gson.annotations.SerializedName

data class OfflineKeys(

    @SerializedName("created")
    val created : List<OfflineKey>,
    @SerializedName("loaded")
    val loaded : List<OfflineKey>,
    @SerializedName("deleted")
    val deleted : List<OfflineKey>,
    @SerializedName("createdhk")
    val createdhk : List<OfflineKey>
)
