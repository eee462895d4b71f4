package com.brabefen.luna.cameras.dashboard

import com.brabefen.luna.Injector
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.repository.DoorbellRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.merge
import org.slf4j.LoggerFactory

/**
 * Listens on the data-stream channel of each shown camera and emits the camera fetched again from
 * the API whenever its channel speaks. A new camera list drops the old subscriptions.
 */
class CameraStatusListener(private val doorbellRepository: DoorbellRepository) {

    private val deviceOnlineHelper by lazy { Injector.getAppEntryPoint().deviceOnlineHelperFactory().create() }

    @OptIn(ExperimentalCoroutinesApi::class)
    fun camerasPubnubUpdateListener(cameras: Flow<List<Doorbell>>): Flow<Doorbell> =
        cameras.flatMapLatest { list ->
            // A camera without a channel (never reported by the cloud) has nothing to listen to.
            list.filter { runCatching { it.channel }.isSuccess }
                .map { camera ->
                    deviceOnlineHelper.allMessages(listOf(camera)).mapNotNull {
                        logger.debug("camera {} spoke on its channel", camera.serial)
                        doorbellRepository.getDoorbellFromApi(camera)
                    }
                }
                .merge()
        }

    private companion object {
        private val logger = LoggerFactory.getLogger(CameraStatusListener::class.java)
    }
}
