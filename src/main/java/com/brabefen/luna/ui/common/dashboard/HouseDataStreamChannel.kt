package com.brabefen.luna.ui.common.dashboard

import com.brabefen.luna.network.dataStream.DataStreamChannel

/**
 * The live channel a house publishes its updates on (devices added, removed or changed), with the
 * protocol and broker that carry it; PubNub on its default broker unless the server names others.
 */
class HouseDataStreamChannel(
    private val channel: String,
    private val protocol: DataStreamChannel.Protocol = DataStreamChannel.Protocol.PUBNUB,
    private val protocolURL: String? = null,
) : DataStreamChannel {

    override fun getChannel(): String = channel

    override fun getProtocol(): DataStreamChannel.Protocol = protocol

    override fun getProtocolURL(): String? = protocolURL
}
