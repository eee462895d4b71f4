package com.brabefen.luna.model.p2pinfo

import com.google.gson.annotations.SerializedName

/** The P2P details of a video lock's camera, as the lock's cloud description gives them under "p2pInfo". */
data class P2PInfoResponse(
    @SerializedName("info")
    val info: P2PInfo,
) {
    /** The camera's MQTT product, its P2P name and product, the key that wakes it and the P2P password. */
    data class P2PInfo(
        @SerializedName("productId")
        val productId: String,
        @SerializedName("p2pName")
        val p2pName: String,
        @SerializedName("p2pProduct")
        val p2pProduct: String,
        @SerializedName("wakeKey")
        val wakeKey: String,
        @SerializedName("p2pPassword")
        val p2pPassword: String,
    )
}
