package com.brabefen.luna.cameras.videoplayback

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.main.house.activitylog.CameraEventDetail
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * A camera's recorded clip, opened as the activity feed opens it: the clip's address is asked of
 * the cloud, a clip still uploading waits, and a deleted clip is gone from the cloud. The screen is
 * only created, never shown: while the clip loads it shows a spinner, whose frames would keep the
 * main looper busy for ever; the view model does its work off the main thread, so its state is
 * watched instead.
 */
@RunWith(RobolectricTestRunner::class)
class CameraVideoPlaybackActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val event = CameraEventDetail(
        eventId = "E1", deviceId = "D1", dvrId = "R1", attachment = null, contentToken = "clip-token",
        title = "Front door", timestamp = 1_700_000_000_000L,
    )

    private fun open(): CameraVideoPlaybackViewModel {
        Luna.getApp().initToLevel(1)
        val intent = CameraVideoPlaybackActivity.createIntent(event, ApplicationProvider.getApplicationContext())
        val activity = Robolectric.buildActivity(CameraVideoPlaybackActivity::class.java, intent).create().get()
        return ViewModelProvider(activity)[CameraVideoPlaybackViewModel::class.java]
    }

    /** What the camera uploaded: the recording, kept by the cloud. */
    private fun cloudRecording(method: String, body: String? = null): Int {
        val connection = URL(cloud.baseUrl() + "doorbells/D1/videoevent/R1").openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        return connection.responseCode.also { connection.disconnect() }
    }

    private fun waitUntil(done: () -> Boolean) {
        for (i in 0 until 250) {
            if (done()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun anUploadedClipIsLoadedWithItsToken() {
        cloudRecording("POST", """{"url":"http://localhost/clips/R1.mp4"}""")
        val vm = open()
        waitUntil { vm.videoEventState.value !is CameraVideoEventDataState.Loading }
        assertEquals(
            CameraVideoEventDataState.VideoEventData("http://localhost/clips/R1.mp4", "clip-token"),
            vm.videoEventState.value
        )
        assertEquals("Front door", vm.cameraDeviceName)
    }

    @Test
    fun aClipStillUploadingWaits() {
        val vm = open()
        waitUntil { vm.videoEventState.value !is CameraVideoEventDataState.Loading }
        assertEquals(CameraVideoEventDataState.WaitingForUpload, vm.videoEventState.value)
    }

    @Test
    fun withoutTheCloudTheClipIsAnError() {
        cloud.stop()
        val vm = open()
        waitUntil { vm.videoEventState.value !is CameraVideoEventDataState.Loading }
        assertTrue(vm.videoEventState.value is CameraVideoEventDataState.Error)
    }

    @Test
    fun aDeletedClipIsGoneFromTheCloud() {
        cloudRecording("POST", """{"url":"http://localhost/clips/R1.mp4"}""")
        val vm = open()
        vm.deleteVideoClip()
        waitUntil { DeleteVideoEventTracker.eventData.value == CameraDeleteVideoState.Success }
        assertEquals(CameraDeleteVideoState.Success, DeleteVideoEventTracker.eventData.value)
        assertEquals(404, cloudRecording("GET"))
    }
}
