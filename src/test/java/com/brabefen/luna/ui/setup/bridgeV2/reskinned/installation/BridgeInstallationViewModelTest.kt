/*
 * Checks BridgeInstallationViewModel's next step and permission flags. step builds the view model
 * with the current step's name under the STEP key of its SavedStateHandle, calls initSetupResource
 * with no resource and the given bridge type, and reads the resulting view state. After the
 * introduction, CANCRI and VENUS go to the installation instruction, while CORONADO2 goes straight
 * to BEGIN_SETUP. From BEGIN_SETUP the next step is Wi-Fi scanning, which needs the fine-location
 * permission.
 */
package com.brabefen.luna.ui.setup.bridgeV2.reskinned.installation

import android.Manifest
import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.constants.BridgeType
import com.brabefen.luna.ui.setup.bridgeV2.reskinned.SetupBridgeSteps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Which installation step follows which, by the bridge's type, and when going on needs the scanning permission. */
@RunWith(RobolectricTestRunner::class)
class BridgeInstallationViewModelTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * A fresh view model on every call, so a permission granted between calls is seen by the next
     * one.
     */
    private fun step(step: SetupBridgeSteps, type: BridgeType): BridgeInstallationViewModel.ViewState =
        BridgeInstallationViewModel(SavedStateHandle(mapOf("STEP" to step.name)), app)
            .apply { initSetupResource(null, type) }.viewState.value

    @Test
    fun onlyBridgesWithInstructionsGetTheInstructionStepAfterTheIntroduction() {
        assertEquals(SetupBridgeSteps.INSTALLATION_INSTRUCTION, step(SetupBridgeSteps.INTRO, BridgeType.CANCRI).nextStep)
        assertEquals(SetupBridgeSteps.INSTALLATION_INSTRUCTION, step(SetupBridgeSteps.INTRO, BridgeType.VENUS).nextStep)
        assertEquals(SetupBridgeSteps.BEGIN_SETUP, step(SetupBridgeSteps.INTRO, BridgeType.CORONADO2).nextStep)
        assertEquals(SetupBridgeSteps.BEGIN_SETUP, step(SetupBridgeSteps.INSTALLATION_INSTRUCTION, BridgeType.CANCRI).nextStep)
    }

    @Test
    fun theScanForTheBridgeWaitsForTheScanningPermission() {
        // The introduction step needs no permission check.
        val intro = step(SetupBridgeSteps.INTRO, BridgeType.CORONADO1)
        assertFalse(intro.needCheckPermission)

        val begin = step(SetupBridgeSteps.BEGIN_SETUP, BridgeType.CORONADO1)
        assertEquals(SetupBridgeSteps.SCANNING_WIFI, begin.nextStep)
        assertTrue(begin.needCheckPermission)
        assertFalse(begin.hasPermission)

        // Once the permission is granted to the application, a view model built afterwards reports
        // hasPermission as true.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertTrue(step(SetupBridgeSteps.BEGIN_SETUP, BridgeType.CORONADO1).hasPermission)
    }
}
