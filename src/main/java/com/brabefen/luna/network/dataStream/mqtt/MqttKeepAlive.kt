/*
 * Drives Paho's keep-alive check from an RxJava computation-scheduler timer. init stores the
 * ClientComms, start schedules the first check after the client's keep-alive interval, and each
 * schedule call cancels any pending timer before arming a new one.
 */
package com.brabefen.luna.network.dataStream.mqtt

import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.eclipse.paho.client.mqttv3.MqttPingSender
import org.eclipse.paho.client.mqttv3.internal.ClientComms

class MqttKeepAlive : MqttPingSender {
    /**
     * Set only by init, so calling start or firing the timer before init throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var comms: ClientComms
    internal var timer: Disposable? = null

    private fun checkActivity(alive: MqttKeepAlive) {
        alive.comms.checkForActivity()
    }

    /**
     * Initialize
     *
     * @param comms The [ClientComms] that will be used to check for keep-alive.
     */
    override fun init(comms: ClientComms?) {
        if (comms == null) {
            throw IllegalArgumentException("ClientComms cannot be null.")
        }
        this.comms = comms
    }

    /**
     * Schedule the next ping
     *
     * @param delayInMilliseconds
     */
    override fun schedule(delayInMilliseconds: Long) {
        // Disposing first keeps at most one pending check, so repeated schedule calls replace
        // rather than stack timers.
        stop()
        timer = Schedulers.computation().scheduleDirect(
            { checkActivity(this@MqttKeepAlive) },
            delayInMilliseconds,
            TimeUnit.MILLISECONDS
        )
    }

    /**
     * Start
     */
    override fun start() {
        // The keep-alive value is passed straight through and treated as milliseconds by schedule.
        schedule(comms.keepAlive)
    }

    /**
     * Stop
     */
    override fun stop() {
        timer?.dispose()
        timer = null
    }

}
