/*
 * Wakes a doorbell camera through the repository while a parallel job marks the state WakingUp
 * only if the call outlasts 500 ms. After the call the job is cancelled and, on success, WakingUp
 * advances to Connecting.
 */
package com.brabefen.luna.cameras.livestream.viewmodel

import com.brabefen.luna.analytics.LunaEvent
import com.brabefen.luna.cameras.livestream.LiveStreamState
import com.brabefen.luna.model.doorbell.Doorbell
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

suspend fun CameraLiveStreamViewModel.wakeUpCamera(doorbell: Doorbell): Boolean {
    if (doorbell.cameraType == Doorbell.CameraType.EagleIndoor) {
        return true; //no wakeup needed
    } else {
        // A doorbell without an ID cannot be woken, so it reports failure.
        val cameraSerialNumber = doorbell.ID ?: return false
        perfTrace?.onEvent("send camera wakeup")
        logger.info("Dispatching a tcp wake up call to camera: $cameraSerialNumber")
        val startTime = Instant.now()
        return coroutineScope {
            val wakeUpCalled = async { requestTcpWakeUp(cameraSerialNumber) }
            val waitingJob = launch { setWakingUpAfterDelay() }
            val tcpWakeUpSuccess = wakeUpCalled.await()
            val endTime = Instant.now()
            val duration = Duration.between(startTime, endTime)
            // Duration.seconds truncates, so a 2.9 s wake-up is not logged but a 3.0 s one is.
            if (duration.seconds > 2L) {
                LunaEvent.log("CameraWakeupTime") { attribute("TimeForWakeUp", duration.toMillis()) }
            }

            // If the call finished within 500 ms, this stops WakingUp from ever being set.
            waitingJob.cancel()

            if (!tcpWakeUpSuccess) {
                logger.warn("Backend failed to send wakeup to camera")
                return@coroutineScope false
            }

            perfTrace?.onEvent("camera awake")
            val flow = liveStreamState
            while (true) {
                val oldState = flow.value
                // Switch to connecting if it's still waking up, otherwise keep the state
                val newState = if (oldState is LiveStreamState.WakingUp) LiveStreamState.Connecting else oldState
                // Retries if another coroutine changed the state between the read and the set, so
                // no concurrent update is overwritten.
                if (flow.compareAndSet(oldState, newState)) {
                    break
                }
            }
            return@coroutineScope tcpWakeUpSuccess
        }
    }
}
