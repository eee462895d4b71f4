package com.brabefen.luna.ui.setup.common

import android.text.TextUtils

import com.brabefen.luna.alarms.AlarmDataStreamChannel
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.network.dataStream.DataStreamChannel
import com.brabefen.luna.network.dataStream.RxDataStreamMediator
import com.brabefen.luna.repository.bridge.BridgeRepository
import com.brabefen.luna.ui.common.dashboard.HouseDataStreamChannel
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.windowactuators.model.WindowActuatorSystem
import com.google.gson.JsonObject

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Function

import java.util.concurrent.TimeUnit

import kotlin.time.Duration

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.reactive.asFlow

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DeviceOnlineHelper @AssistedInject constructor(
        val dataStream: RxDataStreamMediator,
        val bridgeRepository: BridgeRepository,
        @Assisted var channel: DataStreamChannel? = null
) {
    // Some states which describe ota status of a camera
    sealed class OtaStatus {
        /**
         * The value is taken unchanged from the "progress" field, with no range check.
         */
        data class Progress(val progress: Int) : OtaStatus()
        object Failed : OtaStatus()
        object Starting : OtaStatus()
        object Success : OtaStatus()
        object Onboarding : OtaStatus()
    }

    /** Whether a camera's OTA signal was seen while waiting for the camera to come online. */
    var isCameraOtaCompleted = false
        private set

    fun markCameraOtaCompleted() {
        isCameraOtaCompleted = true
    }

    /**
     * Polls the API every 5 seconds until the bridge reports itself online.
     */
    fun onlineCheckForLock(bridge: Bridge): Maybe<Boolean> {
        logger.debug("Beginning online check for lock")

        // The first tick fires 5 seconds after subscription, not at once. With maxConcurrency 1
        // only one API request runs at a time, and ticks that arrive while it is in flight are
        // dropped. A failed request yields the bridge passed in, so polling never ends on an
        // error, and a passed-in bridge already marked online ends it on the first failed request.
        return Flowable.interval(5, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .flatMapSingle({ _ ->
                    bridgeRepository.getBridgeFromApiRx(bridge.id)
                            .onErrorReturn { e ->
                                logger.warn("Failed to retrieve bridge from server", e)
                                // Fall back to the local bridge
                                bridge
                            }
                }, false, 1)
                .filter { bridgeFromServer ->
                    val fwString = if (TextUtils.isEmpty(bridgeFromServer.firmwareVersion)) "empty" else bridgeFromServer.firmwareVersion
                    logger.debug("Bridge Firmware is {}", fwString)
                    logger.debug("Bridge is online {}", bridgeFromServer.isOnline)
                    // Only isOnline decides the result; the firmware version is only logged.
                    bridgeFromServer.isOnline
                }
                .firstElement()
                .map(mapToTrue)
    }

    private suspend fun pubnubAny(
        forceReconnect: Boolean,
        timeout: Duration,
        predicate: (JsonObject) -> Boolean
    ): Boolean = withTimeoutOrNull(timeout) {
        // first() cancels the subscription on the first match. False means only that the timeout
        // elapsed.
        pubnubFilteredFlow(forceReconnect, predicate).map { true }.first()
    } ?: false

    /**
     * Abstracted flow provider in charge of waiting for pubnub json coming from predicate.
     */
    private fun pubnubFilteredFlow(
        forceReconnect: Boolean = false,
        predicate: (JsonObject) -> Boolean
    ): Flow<JsonObject> {
        // channel is a var, so it is copied to a local before the null check. The check runs when
        // the flow is built, not when it is collected.
        val currentChannel = channel
        // Throws IllegalArgumentException when no channel was given to the factory. This affects
        // waitForStatus, waitForCameraOnline, waitForAlarmHubOnline and
        // listenForCameraOtaProgressV2.
        require(currentChannel != null)
        return currentChannel
            .subscribeChannel(forceReconnect)
            .onStart {
                logger.debug("Waiting for pubnub")
            }
            .filter { predicate(it) }
            .onEach {
                logger.debug("Pubnub matched")
            }
    }

    /**
     * OTA progress percentages sent on this camera's channel.
     */
    private fun Doorbell.listenForCameraOtaPercent(): Flow<Int> = this
        .subscribeChannel()
        .filter { it.has("progress") }
        .map { it.get("progress")?.asInt }
        .filterNotNull()

    /**
     * Maps the V1 progress percentages to [OtaStatus].
     */
    private fun Doorbell.listenForCameraOtaStatusV1(): Flow<OtaStatus> =
        listenForCameraOtaPercent()
        .map { OtaStatus.Progress(it) }
        .filterNotNull()

    /**
     * Subscribes to all given channels and merges their messages into one Flow.
     */
    fun allMessages(channels: List<DataStreamChannel>): Flow<JsonObject> = channels
        .map { it.subscribeChannel() }
        .merge()

    /**
     * Messages of the alarm channel that carry one of [events].
     */
    fun listenForAlarmEvents(alarmChannel: AlarmDataStreamChannel, events: List<String>): Flow<JsonObject> = dataStream
        .getChannel(alarmChannel)
        .asFlow()
        .filter { BrabeFenUtils.jsonHas(it, "event", *events.toTypedArray()) }

    /**
     * Messages of the alarm hub channel that carry one of [events].
     */
    fun listenForArmingEvents(alarmHub: AlarmHub, events: List<String>): Flow<JsonObject> = dataStream
        .getChannel(alarmHub)
        .asFlow()
        .filter { BrabeFenUtils.jsonHas(it, "event", *events.toTypedArray()) }

    /**
     * Get OTA status for the camera from both V1 and V2 OTA updates.
     */
    fun listenForCameraOtaProgressCompat(camera: Doorbell): Flow<OtaStatus> = merge(
        camera.listenForCameraOtaStatusV1(),
        listenForCameraOtaProgressV2()
    )

    /**
     * OTA status taken from doorbell status reports on [channel].
     */
    fun listenForCameraOtaProgressV2(): Flow<OtaStatus> =
        pubnubFilteredFlow(predicate = { otaJson -> otaJson.get(KEY_STATUS)?.asString == "doorbell_status_report" })
        .map { otaJson -> otaJson.get("progress")?.asInt?.let { OtaStatus.Progress(it) } }
        .filterNotNull()

    /**
     * Filtered messages of the house channel.
     */
    fun listenForHouseUpdates(houseChannel: HouseDataStreamChannel): Flow<JsonObject> = dataStream
        .getChannel(houseChannel)
        .asFlow()
        .filter { it.has("event") }

    /**
     * Messages of the alarm hub channel that end an OTA update.
     */
    fun listenForOtaEvents(alarmHub: AlarmHub): Observable<JsonObject> = dataStream
        .getChannel(alarmHub)
        .doOnSubscribe {
            logger.debug("Listening for OTA related events")
        }
        .doOnCancel {
            logger.debug("OTA listener cancelled")
        }
        .filter {
            // Matching messages pass through, but the stream does not complete on them; the caller
            // decides when to stop.
            BrabeFenUtils.jsonHas(it, KEY_STATUS, "DEVICE_UPDATED", "UPDATE_ABORTED_BY_HUB", "UPDATE_PROCESS_COMPLETED")
        }
        .toObservable()

    /**
     * cancellable() checks for cancellation on every element, so a timed-out or cancelled
     * collector stops even while messages keep arriving.
     */
    private fun DataStreamChannel.subscribeChannel(forceReconnect: Boolean = false): Flow<JsonObject> = dataStream
        .getChannel(this, forceReconnect)
        .asFlow()
        .cancellable()

    /**
     * Messages of the camera's channel with one of the given statuses.
     */
    fun listenForStatus(camera: Doorbell, vararg statuses: String): Flow<JsonObject> = camera
        .subscribeChannel()
        .filter { BrabeFenUtils.jsonHas(it, KEY_STATUS, *statuses) }

    fun sendOndemandRecording(camera: Doorbell, start: Boolean) {
        val type = if (start) "doorbell_start_recording" else "doorbell_stop_recording"
        dataStream.publish(camera, JsonObject().also {
            it.addProperty(KEY_STATUS, type)
        })
    }

    fun sendSirenPubnub(enable: Boolean) {
        // Without a channel nothing is published and only an error is logged.
        channel?.let { channel ->
            val type = if (enable) "doorbell_enable_siren" else "doorbell_disable_siren"
            dataStream.publish(channel, JsonObject().also {
                it.addProperty(KEY_STATUS, type)
            })
        } ?: run {
            logger.error("No channel, cannot send pubnub")
        }
    }

    /**
     * Sends the proper PubNub event to this channel for turning the spotlight on/off, if there is any channel.
     */
    fun sendSpotlightPubnub(enable: Boolean) {
        // Same rule as sendSirenPubnub: with no channel nothing is published.
        channel?.let { channel ->
            val type = if (enable) "doorbell_enable_spotlight" else "doorbell_disable_spotlight"
            dataStream.publish(channel, JsonObject().also {
                it.addProperty(KEY_STATUS, type)
            })
        } ?: run {
            logger.error("No channel, cannot send pubnub")
        }
    }

    fun sendStartPirTestPubnub(channel: Doorbell) {
        dataStream.publish(channel, JsonObject().also {
            it.addProperty(KEY_STATUS, "doorbell_pirtest_start")
        })
    }

    fun sendStopPirTestPubnub(channel: Doorbell) {
        dataStream.publish(channel, JsonObject().also {
            it.addProperty(KEY_STATUS, "doorbell_pirtest_stop")
        })
    }

    /**
     * Waits for a DEVICE_ACTIVATED message on the alarm hub channel.
     */
    fun waitForAlarmDeviceActivated(alarmHub: AlarmHub): Maybe<JsonObject> = dataStream
        .getChannel(alarmHub)
        .doOnSubscribe {
            logger.debug("Waiting for device action")
        }
        .timeout(30, TimeUnit.SECONDS)
        .filter {
            // The timeout sits before the filter, so it measures the gap between any two channel
            // messages, not just matching ones. Unrelated traffic restarts the 30 second timer,
            // and 30 seconds of silence ends the Maybe with a TimeoutException.
            BrabeFenUtils.jsonHas(it, KEY_STATUS, "DEVICE_ACTIVATED")
        }
        .firstElement()
        .doOnSuccess {
            logger.debug("An Alarm device is activated - pubnub told us!")
        }
        .map {
            it
        }

    /**
     * Won't return any json, only care about this event.
     */
    suspend fun waitForAlarmHubOnline(timeout: Duration): Boolean = pubnubAny(
        forceReconnect = true,
        timeout = timeout,
        predicate = { BrabeFenUtils.jsonHas(it, KEY_STATUS, "HUB_ONLINE") }
    )

    /**
     * Waits until the API reports the bridge online; false after 150 seconds.
     */
    fun waitForBridgeOnline(bridge: Bridge): Single<Boolean> = Maybe.ambArray(onlineCheckForLock(bridge))
        .timeout(
            150,
            TimeUnit.SECONDS
        ).onErrorReturn(errorToFalse)
        .toSingle(false)
        .doOnSuccess {
            // Timeout errors become false through errorToFalse, and an empty Maybe becomes false
            // through toSingle, so this Single always succeeds. With the first poll at 5 seconds,
            // 150 seconds allows at most 30 polls.
            logger.debug("Bridge {}", if (it) "online" else "offline")
        }

    /**
     * Like [waitForBridgeOnline], with a 210 second timeout.
     */
    fun waitForBridgeOnlineFor400Lock(bridge: Bridge): Single<Boolean> = Maybe.ambArray(onlineCheckForLock(bridge))
        .timeout(
            210,
            TimeUnit.SECONDS
        ).onErrorReturn(errorToFalse)
        .toSingle(false)
        .doOnSuccess {
            // Same handling as waitForBridgeOnline; 210 seconds allows at most 42 polls of 5
            // seconds.
            logger.debug("Bridge {}", if (it) "online" else "offline")
        }

    /**
     * Waits for the camera to report itself alive.
     */
    suspend fun waitForCameraOnline(timeout: Duration): Boolean = pubnubAny(
        forceReconnect = true,
        timeout = timeout,
        predicate = { BrabeFenUtils.jsonHas(it, KEY_STATUS, "alive") }
    )

    /**
     * Waits for a new alarm device from the bridge.
     */
    fun waitForNewAlarmDeviceAdded(alarmHub: AlarmHub): Maybe<Boolean> = dataStream
        .getChannel(alarmHub)
        .doOnSubscribe {
            logger.debug("Waiting for a new device")
        }
        .filter {
            // There is no timeout here; this waits until a NEW_DEVICE message arrives or the
            // caller disposes.
            BrabeFenUtils.jsonHas(it, KEY_STATUS, "NEW_DEVICE")
        }
        .firstElement()
        .doOnSuccess {
            logger.debug("A new device found - pubnub told us!")
        }
        .map(mapToTrue)

    /**
     * Waits for a message with the given status; null if [timeout] passes first.
     */
    suspend fun waitForStatus(
        status: String, timeout: Duration,
        forceReconnect: Boolean = false
    ): JsonObject? = withTimeoutOrNull(timeout) {
        // has() is checked first because get() returns null for a missing key, and asString would
        // then fail.
        pubnubFilteredFlow(forceReconnect = forceReconnect) { otaJson ->
            otaJson.has(KEY_STATUS) && otaJson.get(KEY_STATUS).asString == status
        }
            .first()
    }

    /**
     * Like [listenForOtaEvents], for OTA status changes of a window actuator system.
     */
    fun listenForOtaEvents(windowSystem: WindowActuatorSystem): Observable<JsonObject> = dataStream
        .getChannel(windowSystem)
        .doOnSubscribe {
            logger.debug("Listening for OTA related events for window actuator system")
        }
        .doOnCancel {
            logger.debug("Wa OTA listener cancelled")
        }
        .filter {
            BrabeFenUtils.jsonHas(it, "event", "waSystemOTAStatusChanged")
        }
        .toObservable()

    @AssistedFactory
    interface Factory {
        // A null channel is allowed here. The send methods then do nothing, and every wait backed
        // by pubnubFilteredFlow throws.
        fun create(channel: DataStreamChannel? = null): DeviceOnlineHelper
    }

    companion object {
        /**
         * OTA generic status we get on JsonObjects.
         */
        const val KEY_STATUS = "status"

        internal val logger: Logger = LoggerFactory.getLogger(DeviceOnlineHelper::class.java)

        /**
         * Typed on Any so one instance serves both Maybe<Bridge> and Maybe<JsonObject>, since map
         * accepts a function of any supertype.
         */
        private val mapToTrue = Function<Any, Boolean> { _ -> true }

        /**
         * Turns every error, a timeout included, into false.
         */
        private val errorToFalse = Function<Throwable, Boolean> { _ -> false }
    }
}
