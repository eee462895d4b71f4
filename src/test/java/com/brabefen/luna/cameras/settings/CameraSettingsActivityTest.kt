package com.brabefen.luna.cameras.settings

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.cameras.settings.dto.EagleSettingsDto
import com.brabefen.luna.cameras.settings.viewmodel.CameraSettingsViewModel
import com.brabefen.luna.cameras.settings.viewmodel.extractSettings
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.model.doorbell.dto.DoorbellDto
import com.brabefen.luna.model.intermediary.DoorbellData
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.utils.viewmodel.successOrNull
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The camera settings screen shows the stored camera it was opened for, and saves a setting through the cloud. */
@RunWith(RobolectricTestRunner::class)
class CameraSettingsActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private fun openSettings(): CameraSettingsViewModel {
        Luna.getApp().initToLevel(1)
        val settings = JsonParser.parseString(EagleSettingsDto.VALID_DUMMY_DATA).asJsonObject
        val camera = Doorbell(DoorbellDto("x4PORCH", "D1", null, settings = settings, name = "Porch", houseID = "H1"))
        DoorbellData(camera, settings).save()
        val intent = CameraSettingsActivity.createIntent(ApplicationProvider.getApplicationContext(), camera)
        val activity = Robolectric.buildActivity(CameraSettingsActivity::class.java, intent).setup().get()
        val vm = ViewModelProvider(activity)[CameraSettingsViewModel::class.java]
        idleUntil { vm.cameraViewState.value.successOrNull() != null }
        return vm
    }

    private fun idleUntil(done: () -> Boolean) {
        for (i in 0 until 250) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun showsTheStoredCamera() {
        val shown = openSettings().cameraViewState.value.successOrNull()!!
        assertEquals("Porch", shown.camera.name)
        assertEquals(5, shown.settings?.device?.speakerVolume)
    }

    @Test
    fun aSavedVolumeIsShownAndAFailedOneIsNot() {
        val vm = openSettings()
        vm.setSpeakerVolume(8)
        idleUntil { vm.changeIntSettingViewState.value.isSavedSuccessfully != null }
        assertTrue(vm.changeIntSettingViewState.value.isSavedSuccessfully!!)
        assertEquals(8, vm.cameraViewState.value.extractSettings()?.device?.speakerVolume)

        vm.clearChangeSaved()
        cloud.stop()
        vm.setSpeakerVolume(2)
        idleUntil { vm.changeIntSettingViewState.value.isSavedSuccessfully != null }
        assertFalse(vm.changeIntSettingViewState.value.isSavedSuccessfully!!)
        assertEquals(8, vm.changeIntSettingViewState.value.value)
    }
}
