/*
 * Builds the main camera settings screen as a navigation destination. The class is itself the
 * content lambda type that a NavHost composable destination takes, so an instance can be passed
 * wherever that lambda is expected. The constructor collects the screen's inputs and state
 * holders. On each composition, invoke derives plain values from four of those states, remembers
 * one callback object per navigation target, and passes everything to CameraSettingsContent. The
 * remember keys tie each callback to what it captures, so callbacks keep their identity across
 * recompositions and are rebuilt only when those inputs change.
 */
package com.brabefen.luna.cameras.settings.view

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.alarms_cameras_common.geofence.DoorbellModeGeoFenceActionEntity
import com.brabefen.luna.alarms_cameras_common.geofence.PrivacyModeGeoFenceAction
import com.brabefen.luna.cameras.settings.viewmodel.CameraSettingsViewModel
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.sharedUseCases.integrations.viewModel.SharedUseCasesViewModel
import kotlinx.coroutines.flow.Flow

/**
 * Content of the main camera settings destination of the settings nav host.
 */
class NavHostContent(
    val cameraId: String,
    val viewModel: CameraSettingsViewModel,
    val sharedValue: SharedUseCasesViewModel,
    val selectedIndex: Int,
    val reArmAlarmFlow: Flow<Boolean>,
    val onBack: () -> Unit,
    val navController: NavHostController,
    val context: Context,
    val subId: String,
    val showBannerState: MutableState<Boolean>,
    val showOfflineState: MutableState<Boolean>,
    val doorbellGeoFence: State<DoorbellModeGeoFenceActionEntity>,
    val privacyGeoFence: State<PrivacyModeGeoFenceAction>,
    val firstBannerState: MutableState<Boolean>,
    val secondBannerState: MutableState<Boolean>,
    val doorbellState: MutableState<Doorbell>
) : @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit {
    /**
     * Kotlin maps the receiver of the extension function type to the first parameter, so scope is
     * the AnimatedVisibilityScope and entry is this destination's back stack entry.
     */
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope, entry: NavBackStackEntry) {
        // Four state holders are turned into values by isBannerShown, isOfflineShown,
        // doorbellEntity and privacyAction before being handed down.
        val showBanner = isBannerShown(showBannerState)
        val showOffline = isOfflineShown(showOfflineState)
        val doorbellEntity = doorbellEntity(doorbellGeoFence)
        val privacyGeoFenceAction = privacyAction(privacyGeoFence)

        // This is remembered without keys, so one DismissBannersReference is built when this
        // destination enters composition and is reused until it leaves, holding the banner states
        // given at that time.
        val bannerAction = remember {
            DismissBannersReference(
                firstBannerState,
                secondBannerState
            )
        }
        // Each navigation reference is keyed on navController. While the controller instance is
        // unchanged, the same object is returned, so CameraSettingsContent receives stable
        // callbacks; a new controller rebuilds them all.
        val installActionRef = remember(navController) { InstallActionReference(navController) }
        val exclusionRef = remember(navController) { ExclusionReference(navController) }
        val arrivingLeavingRef = remember(navController) { ArrivingLeavingReference(navController) }
        val exclusionActiveRef = remember(navController) { ExclusionActiveReference(navController) }
        val exclusionActiveRawRef = remember(navController) { ExclusionActiveRawReference(navController) }
        val mailNotificationsRef = remember(navController) { MailNotificationsReference(navController) }
        val voiceboxNotificationsRef = remember(navController) { VoiceboxNotificationsReference(navController) }
        val transchimeRef = remember(navController) { TranschimeReference(navController) }
        val restartRef = remember(navController) { RestartDeviceReference(navController) }
        val removeRef = remember(navController) { RemoveDeviceReference(navController) }
        // This is keyed on context only, and doorbellState is captured at creation rather than
        // used as a key.
        val installGuideRef = remember(context) { InstallationGuideReference(doorbellState, context) }
        // It is rebuilt when either viewModel or context changes.
        val isConnectedRef = remember(viewModel, context) { IsConnectedReference(doorbellState, viewModel, context) }
        val doorbellModeRef = remember(navController) { DoorbellModeReference(navController) }
        val boxOneTiltRef = remember(navController) { BoxOneTiltReference(navController) }
        val boxTwoTiltRef = remember(navController) { BoxTwoTiltReference(navController) }
        val boxOneRef = remember(navController) { BoxOneReference(navController) }
        val boxTwoRef = remember(navController) { BoxTwoReference(navController) }
        val chimeDetailRef = remember(navController) { ChimeDetailReference(navController) }
        val chimesWarningRef = remember(navController) { ChimesWarningReference(navController) }
        val creatingChimesRef = remember(navController) { CreatingChimesReference(navController) }
        val snoozeChimeRef = remember(navController) { SnoozeChimeReference(navController) }
        val boxThreeTiltRef = remember(navController) { BoxThreeTiltReference(navController) }
        val boxThreeRef = remember(navController) { BoxThreeReference(navController) }
        val transchimeRaw20Ref = remember(navController) { TranschimeRaw20Reference(navController) }

        val navActionRef = remember(navController) { navigateTo(navController) }
        val transchimeRawRef = remember(navController) { TranschimeRawReference(navController) }

        // cameraId and subId are keys alongside navController because the lambda bakes both into
        // its route. Without them, a changed camera would keep opening the old route.
        val navToArrivingAction = remember(navController, cameraId, subId) {
            navigateToArrivingLeaving(navController, cameraId, subId)
        }

        // After the named arguments, the remaining ones are matched by position, so their order
        // here must follow CameraSettingsContent's parameter list exactly. The last one is named
        // again as navigationAction.
        CameraSettingsContent(
            cameraId = cameraId,
            viewModel = viewModel,
            sharedUseCasesViewModel = sharedValue,
            selectedIndex = selectedIndex,
            reArmAlarmFlow = reArmAlarmFlow,
            showBanner = showBanner,
            showOfflineToast = showOffline,
            bannerAction,
            onBack,
            installActionRef,
            exclusionRef,
            arrivingLeavingRef,
            exclusionActiveRef,
            exclusionActiveRawRef,
            mailNotificationsRef,
            voiceboxNotificationsRef,
            transchimeRef,
            restartRef,
            removeRef,
            installGuideRef,
            isConnectedRef,
            doorbellModeRef,
            boxOneTiltRef,
            boxTwoTiltRef,
            boxOneRef,
            boxTwoRef,
            chimeDetailRef,
            chimesWarningRef,
            creatingChimesRef,
            snoozeChimeRef,
            boxThreeTiltRef,
            boxThreeRef,
            transchimeRaw20Ref,
            navActionRef,
            transchimeRawRef,
            doorbellEntity,
            navToArrivingAction,
            navigationAction = privacyGeoFenceAction
        )
    }

    companion object {

        /**
         * Returns a lambda that navigates to whatever route string it is given; for example,
         * calling it with "X" navigates to route "X".
         */
        private fun navigateTo(navController: NavHostController): (String) -> Unit {
            return { navController.navigate(it) }
        }

        // Opens the arriving/leaving screen for the given camera and sub id.
        private fun navigateToArrivingLeaving(
            navController: NavHostController,
            cameraId: String,
            subId: String
        ): () -> Unit {
            // For cameraId "cam7" and subId "a1", this navigates to
            // "SUB_ARRIVING_LEAVING/cam7/a1".
            return { navController.navigate("SUB_ARRIVING_LEAVING/$cameraId/$subId") }
        }
    }
}
