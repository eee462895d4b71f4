package com.brabefen.luna.alarms

import com.brabefen.luna.network.dataStream.DataStreamChannel

/**
 * An alarm hub's live channel known only by its name (as the house screen hands it to the alarm
 * dashboard); alarm events go over PubNub.
 */
class AlarmDataStreamChannel(private val channel: String) : DataStreamChannel {

    override fun getChannel(): String = channel

    override fun getProtocol(): DataStreamChannel.Protocol = DataStreamChannel.Protocol.PUBNUB

    override fun getProtocolURL(): String? = null
}
