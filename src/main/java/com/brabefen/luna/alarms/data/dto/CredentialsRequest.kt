/*
 * Request body that wraps a list of credentials under the "credentials" key.
 */
package com.brabefen.luna.alarms.data.dto

import com.google.gson.annotations.SerializedName

data class CredentialsRequest(
        @SerializedName("credentials") val credentials: List<Credentials>
)
