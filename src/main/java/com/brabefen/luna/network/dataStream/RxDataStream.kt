/*
 * Declares a client of one live-data protocol: listening on a channel gives a Flowable of JSON
 * objects, and publishing takes a JSON object either without a result or as a Completable.
 */
package com.brabefen.luna.network.dataStream

import com.google.gson.JsonObject
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single

/** A client of one live-data protocol: channels to listen on and publish to. */
interface RxDataStream {

    fun disable()

    fun enable()

    fun getChannel(channel: DataStreamChannel): Flowable<JsonObject>

    fun getChannel(channel: DataStreamChannel, forceReconnect: Boolean): Flowable<JsonObject>

    fun isChannelOnline(channel: DataStreamChannel): Single<Boolean>

    fun onBackground()

    fun onForeground()

    fun publish(channel: DataStreamChannel, data: JsonObject)

    fun publishRx(channel: DataStreamChannel, data: JsonObject): Completable
}
