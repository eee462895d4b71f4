package com.brabefen.luna.dagger

import com.brabefen.luna.network.dataStream.DataStreamChannel.Protocol
import com.brabefen.luna.network.dataStream.DataStreamProtocol
import com.brabefen.luna.network.dataStream.RxDataStream
import com.brabefen.luna.network.dataStream.RxMqtt
import com.brabefen.luna.network.dataStream.RxPubnub
import com.brabefen.luna.utils.rx.NetworkConnectivityObserver
import com.google.gson.Gson
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * The live-data clients that RxDataStreamMediator chooses from. The PubNub keys and origin and the MQTT broker
 * are settings: the system properties below (empty keys, the SDK's own origin, and RxMqtt's default broker, when
 * unset). Channels are added as callers ask for them, so each client starts with none.
 */
@Module
@InstallIn(SingletonComponent::class)
object DataStreamModule {

    const val PUBNUB_PUBLISH_KEY_PROPERTY = "luna.pubnub.publishKey"
    const val PUBNUB_SUBSCRIBE_KEY_PROPERTY = "luna.pubnub.subscribeKey"
    const val PUBNUB_ORIGIN_PROPERTY = "luna.pubnub.origin"
    const val MQTT_BROKER_PROPERTY = "luna.mqtt.broker"

    @Provides
    @Singleton
    @DataStreamProtocol(Protocol.PUBNUB)
    fun providePubnub(connectivityObserver: NetworkConnectivityObserver): RxDataStream = RxPubnub(
        channels = emptyList(),
        connectivityObserver = connectivityObserver,
        publishKey = System.getProperty(PUBNUB_PUBLISH_KEY_PROPERTY, ""),
        subscribeKey = System.getProperty(PUBNUB_SUBSCRIBE_KEY_PROPERTY, ""),
        origin = System.getProperty(PUBNUB_ORIGIN_PROPERTY)
    )

    @Provides
    @Singleton
    @DataStreamProtocol(Protocol.MQTT)
    fun provideMqtt(connectivityObserver: NetworkConnectivityObserver): RxDataStream = RxMqtt(
        brokerURI = System.getProperty(MQTT_BROKER_PROPERTY, RxMqtt.DEFAULT_BROKER),
        channels = emptyList(),
        gson = Gson(),
        connectivityObserver = connectivityObserver
    )

    /** No Ali MQTT client: the mediator fails only when a channel resolves to that protocol. */
    @Provides
    @DataStreamProtocol(Protocol.ALIMQTT)
    fun provideAliMqtt(): RxDataStream? = null

    /** No configured override: each channel's own protocol chooses its client. */
    @Provides
    fun provideConfigProtocol(): Protocol? = null
}
