/*
 * Enumerates lock orientation by integer code, which Gson decodes through the nested deserializer.
 */
package com.quabevan.base.device.communication.model

import com.quabevan.base.gson.IntValueDeserializer
import com.google.gson.annotations.JsonAdapter

@JsonAdapter(LockOrientation.Deserializer::class)
enum class LockOrientation(internal val code: Int) {
    None(0),
    Clockwise(1),
    Counterclockwise(2);

    /**
     * None is the fallback value, so the decoded type is non-null.
     */
    internal object Deserializer : IntValueDeserializer<LockOrientation>(
        entries.associateBy { it.code },
        None
    )
}
