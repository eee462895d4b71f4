package com.brabefen.luna.cameras.settings

import android.os.Looper
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.cameras.settings.dto.EagleSettingsDto
import com.brabefen.luna.cameras.settings.viewmodel.CameraSettingsViewModel
import com.brabefen.luna.cameras.settings.viewmodel.extractSettings
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.model.doorbell.dto.DoorbellDto
import com.brabefen.luna.model.doorbell.settings.EagleSettings
import com.brabefen.luna.model.intermediary.DoorbellData
import com.brabefen.luna.nodes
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The camera settings screen shows the stored camera it was opened for, and saves settings through the cloud (one on its own screen). */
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

    /** Every window's Compose text (the screen and a dialog over it). */
    private fun texts(): List<String> {
        val windows = WindowManagerGlobal.getInstance()
        return windows.viewRootNames.flatMap { name -> nodes(windows.getRootView(name)) }
            .flatMap { it.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { text -> text.text } }
    }

    private fun click(text: String) {
        val windows = WindowManagerGlobal.getInstance()
        var node: SemanticsNode? = windows.viewRootNames.flatMap { name -> nodes(windows.getRootView(name)) }.last { n ->
            n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text == text }
        }
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Runs the main looper one task at a time (never until idle, as a spinner would keep it busy) until [text] shows. */
    private fun runUntilShown(text: String) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(20_000) {
            if (text in texts()) return
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        }
    }

    @Test
    fun aNotificationModeChosenOnItsScreenIsSaved() {
        val vm = openSettings()
        val context = ApplicationProvider.getApplicationContext<Luna>()
        click(context.getString(R.string.notification_modes))
        runUntilShown(context.getString(R.string.settings_camera_notification_mode_rich))
        click(context.getString(R.string.settings_camera_notification_mode_rich))
        idleUntil { vm.cameraViewState.value.extractSettings()?.notification?.notificationMode == EagleSettings.NotificationMode.RICH }

        assertEquals(EagleSettings.NotificationMode.RICH, vm.cameraViewState.value.extractSettings()?.notification?.notificationMode)
    }
}
