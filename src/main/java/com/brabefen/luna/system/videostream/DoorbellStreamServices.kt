package com.brabefen.luna.system.videostream

import android.content.Context
import androidx.annotation.StringDef
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.system.videostream.eagle.EagleVulcanController
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import org.slf4j.LoggerFactory

/** The video stream services of the doorbells and cameras. */
@Singleton
class DoorbellStreamServices @Inject constructor(
    private val controllerFactory: EagleVulcanController.Factory
) {

    /** The states a doorbell's cloud status takes. */
    @Retention(AnnotationRetention.SOURCE)
    @StringDef(ONLINE, STANDBY, OFFLINE)
    annotation class DoorbellStatus

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val controllers = HashMap<String, Deferred<EagleVulcanController?>>()

    /**
     * The camera's stream controller, made once per camera and kept: its peer connection is prepared
     * and its signalling connected on first use. Null when that fails.
     */
    fun getController(camera: Doorbell, context: Context): Deferred<EagleVulcanController?> = synchronized(controllers) {
        val key = camera.id ?: camera.serial
        controllers[key]?.takeUnless { it.isCompleted && it.getCompleted() == null }
            ?: scope.async {
                try {
                    controllerFactory.create(camera).also { it.initPeerConnection(context.applicationContext) }
                } catch (e: Exception) {
                    logger.error("stream controller for camera {} failed", key, e)
                    null
                }
            }.also { controllers[key] = it }
    }

    companion object {
        const val ONLINE = "doorbell_call_status_online"
        const val STANDBY = "standby"
        const val OFFLINE = "doorbell_offline"
        private val logger = LoggerFactory.getLogger(DoorbellStreamServices::class.java)
    }
}
