package com.brabefen.luna.model.p2pinfo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

// ChannelStatusResponse 列表，继承 ArrayList<T>
@Serializable(with = ChannelStatusResponseList.Serializer::class)
class ChannelStatusResponseList : ArrayList<ChannelStatusResponse>() {
    /** Reads and writes the list as a JSON array of its entries. */
    object Serializer : KSerializer<ChannelStatusResponseList> {
        private val entries = ListSerializer(ChannelStatusResponse.serializer())
        override val descriptor = entries.descriptor
        override fun serialize(encoder: Encoder, value: ChannelStatusResponseList) = entries.serialize(encoder, value)
        override fun deserialize(decoder: Decoder) = ChannelStatusResponseList().apply { addAll(entries.deserialize(decoder)) }
    }
}
