package com.brabefen.luna.network.dataStream.mqtt

import com.brabefen.luna.network.dataStream.DataStreamChannel

/** Lists the user's live channels. */
fun interface IDataStreamChannelRepo {
    fun getDataStreamChannels(): List<DataStreamChannel>
}
