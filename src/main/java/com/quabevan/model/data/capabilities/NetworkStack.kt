/*
 * Network stacks that Gson maps from the lowercase JSON strings thread and wifi.
 */
package com.quabevan.model.data.capabilities

import com.google.gson.annotations.SerializedName

enum class NetworkStack {
    @SerializedName("thread")
    THREAD,

    @SerializedName("wifi")
    WIFI,
}
