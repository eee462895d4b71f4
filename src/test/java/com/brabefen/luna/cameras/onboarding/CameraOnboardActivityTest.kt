package com.brabefen.luna.cameras.onboarding

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.texts
import com.brabefen.luna.ui.common.universal.setup.WifiFailureType
import com.brabefen.luna.ui.premium.SubscriptionViewModel
import com.brabefen.luna.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The camera onboarding, opened as the add-device screen opens it for a camera's serial number:
 * its first screen, a camera owned already, and the view model's registration and failure rules.
 */
@RunWith(RobolectricTestRunner::class)
class CameraOnboardActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val serial = "D6ABC12345"

    private fun open(setupFlow: String): CameraOnboardActivity {
        Luna.getApp().initToLevel(1)
        val resources = SetupResourcesResponse(setupFlow = setupFlow)
        val intent = CameraOnboardActivity.createIntent(ApplicationProvider.getApplicationContext(), serial, resources)
        return Robolectric.buildActivity(CameraOnboardActivity::class.java, intent).setup().get()
    }

    @Test
    fun anAvailableCameraOpensOnItsIntroductionAndIsOfferedNoSubscription() {
        val activity = open("availableToProvision")
        val subscription = ViewModelProvider(activity)[SubscriptionViewModel::class.java]
        waitUntil(250) { subscription.subscriptionViewState.value != null }
        assertEquals(SubscriptionViewModel.SubscriptionViewState.Unavailable, subscription.subscriptionViewState.value)
        waitUntil(250) { texts(activity.window.decorView).any { it.contains(serial) } }
        assertTrue(texts(activity.window.decorView).any { it.contains("Device intro registration instructions $serial") })
        val onboarding = ViewModelProvider(activity)[CameraOnboardViewModel::class.java]
        assertEquals(CameraOnboardViewModel.WifiProvisioningState.Init, onboarding.wifiProvisioningState.value)
    }

    @Test
    fun aCameraOwnedBySomeoneElseIsShownAsAlreadyRegistered() {
        val activity = open("deviceOwnedBySomeoneElse")
        waitUntil(250) { texts(activity.window.decorView).isNotEmpty() }
        assertTrue(texts(activity.window.decorView).any { it.contains("Camera already onboarded info") })
    }

    @Test
    fun aRegisteredCameraIsRemovedAgainWhenTheSetupIsQuit() {
        val activity = open("availableToProvision")
        val vm = ViewModelProvider(activity)[CameraOnboardViewModel::class.java]
        vm.setHouseInfo("Home", "H1")
        vm.setCameraName("Porch")
        val id = runBlocking { vm.addCameraToHouse("signature") }
        assertNotNull(id)
        assertEquals(id, Prefs.getCameraBeingOnboarded())

        vm.cleanUp(activity)
        waitUntil(250) { vm.onBoardingCleanUpState.value == CameraOnboardViewModel.OnboardingCleanUpState.Done }
        assertNull(Prefs.getCameraBeingOnboarded())
        waitUntil(250) { activity.isFinishing }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutTheCamerasKeyTheWifiSetupFails() {
        val vm = ViewModelProvider(open("availableToProvision"))[CameraOnboardViewModel::class.java]
        vm.getCameraPubKey()
        waitUntil(250) { vm.wifiProvisioningState.value is CameraOnboardViewModel.WifiProvisioningState.Failure }
        val failure = vm.wifiProvisioningState.value as CameraOnboardViewModel.WifiProvisioningState.Failure
        assertEquals(WifiFailureType.WIFI_OTHER_ERROR, (failure.error as CameraWifiProvisioningError).failureType)

        vm.setupCamera("HomeNet", "secret")
        waitUntil(250) { (vm.wifiProvisioningState.value as? CameraOnboardViewModel.WifiProvisioningState.Failure)?.error is IllegalStateException }
        assertTrue((vm.wifiProvisioningState.value as CameraOnboardViewModel.WifiProvisioningState.Failure).error is IllegalStateException)
    }
}
