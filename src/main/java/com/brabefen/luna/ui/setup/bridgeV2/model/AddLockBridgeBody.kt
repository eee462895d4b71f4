/*
 * Request body holding one lock ID, which Gson writes under the key LockID.
 */
package com.brabefen.luna.ui.setup.bridgeV2.model

import com.google.gson.annotations.SerializedName

data class AddLockBridgeBody(
    @SerializedName("LockID") val lockId: String
)
