/*
 * Tests InstallationInstructionReskinnedViewModel as built from a fresh UI state, a
 * DeviceResourceRepository, saved-state arguments and a BrandedUrlCreator. loaded() sets up the
 * app, passes serial S-1 and an installation type through SavedStateHandle, and waits until
 * loading ends with either a hero title or error data. One test serves device resources and checks
 * a lock's image, caption and button, then the primary click event and its reset, then a door
 * sense's sensor icon. The other test stops the cloud and checks the error state.
 */
package com.brabefen.luna.ui.setup.reskin.installation

import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The reskinned installation guide's page (this build is the GATEMAN flavour): styled by the device's type once its resources came. */
@RunWith(RobolectricTestRunner::class)
class InstallationInstructionReskinnedViewModelTest {

    @get:Rule
    val cloud = CloudApiRule()

    /** The view model as a screen would make it, for [type] and the lock serial S-1, once its fetch is done. */
    private fun loaded(type: InstallationInstructionReskinnedType): InstallationInstructionReskinnedViewModel {
        ApplicationProvider.getApplicationContext<Luna>().initToLevel(1)
        // The view model reads the serial and the installation type from these saved-state keys.
        val args = SavedStateHandle(mapOf("serialNum" to "S-1", "INSTALLATION_TYPE_KEY" to type))
        // The wait ends on either outcome, a hero title on success or error data on failure, so
        // both tests can use it.
        return InstallationInstructionReskinnedViewModel(InstallationInstructionUiState(), DeviceResourceRepository(), args, BrandedUrlCreator())
            .also { vm -> waitUntil { !vm.viewState.value.isLoading && (vm.viewState.value.heroTitle != null || vm.viewState.value.errorData != null) } }
    }

    @Test
    fun aLockShowsItsPictureAndPrecautionAndContinuesADoorSenseShowsItsSensor() {
        // Served under devices/resources: the product image becomes productImageUrl and
        // precautionSetupScreen becomes imageCaption.
        cloud.put("devices/resources", """{"mainImageUrls":{"productImage":"http://img/lock.png"},"precautionSetupScreen":"Mind the door"}""")
        val lock = loaded(InstallationInstructionReskinnedType.LOCK)
        with(lock.viewState.value) {
            assertEquals(InstallationInstructionReskinnedType.LOCK, installationInstructionType)
            assertEquals("http://img/lock.png", productImageUrl)
            assertEquals("Mind the door", imageCaption)
            assertEquals(R.string.label_continue, primaryButtonText)
        }
        // A primary click puts GoToNextStep into the state as its event; resetEvent sets the event
        // back to null.
        lock.onPrimaryClick()
        assertEquals(InstallationInstructionEvent.GoToNextStep, lock.viewState.value.event)
        lock.resetEvent()
        assertNull(lock.viewState.value.event)

        // A second view model is built with the same cloud response, this time for the door sense
        // type.
        val doorSense = loaded(InstallationInstructionReskinnedType.DOOR_SENSE).viewState.value
        assertEquals(R.drawable.ic_mel_sensor, doorSense.sensorIcon)
        assertEquals(2132084516, doorSense.titleTextId)
    }

    @Test
    fun aDeviceWithoutResourcesGetsAnErrorAndNoStyling() {
        // With the cloud stopped, the resource fetch fails and the state ends with errorData.
        cloud.stop()
        val state = loaded(InstallationInstructionReskinnedType.DOOR_POSITION_SENSOR_TILT).viewState.value
        assertNotNull(state.errorData)
        assertNull(state.heroTitle)
        // The type still comes from the saved-state argument even without resources.
        assertEquals(InstallationInstructionReskinnedType.DOOR_POSITION_SENSOR_TILT, state.installationInstructionType)
    }
}
