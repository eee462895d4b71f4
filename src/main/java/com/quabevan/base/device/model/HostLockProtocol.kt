/*
 * Host lock protocol codes whose Gson reading goes through a SafeEnumDeserializer built with
 * UNKNOWN. The decode method runs that same deserializer on a plain string.
 */
package com.quabevan.base.device.model

import com.quabevan.base.gson.SafeEnumDeserializer
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

@JsonAdapter(HostLockProtocol.Deserializer::class)
enum class HostLockProtocol {
    /**
     * Has no SerializedName, so only the other three carry explicit JSON names.
     */
    UNKNOWN,
    @SerializedName(value = "GNP") GNP,
    @SerializedName(value = "N") N,
    @SerializedName(value = "S") S;

    object Deserializer : SafeEnumDeserializer<HostLockProtocol>(UNKNOWN)

    companion object {
        fun decode(value: String) = Deserializer.decode(value)
    }
}
