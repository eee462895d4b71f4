/*
 * Parcelable model that Gson fills, pairing a remote group ID with an optional linked group;
 * linkedGroup may be null.
 */
package com.brabefen.luna.windowactuators.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class RemoteSettingGroupInfo (
    @SerializedName("remoteGroupID") val remoteGroupID : String,
    @SerializedName("linkedGroup") val linkedGroup : RemoteSettingGroup?
): Parcelable {

    /**
     * Holds the ID and name of the linked group.
     */
    @Parcelize
    data class RemoteSettingGroup (
        @SerializedName("groupID") val groupID: String,
        @SerializedName("groupName") val groupName: String
    ): Parcelable {

    }

}
