/*
 * Renders AlarmDashboardDefaultState in a bare ComponentActivity with a disarmed, full-access view
 * state in which every callback records its call. The helper taps the first clickable Compose node
 * and returns what was recorded. With sensors set up, the tap must arm ALL_AREAS as
 * ARM_STATE_ARMED; without sensors, it must ask to add sensors with the same arguments. clickables
 * walks the views down to each Compose root and collects the unmerged semantics nodes that carry
 * OnClick, in tree order.
 */
package com.brabefen.luna.alarms.armDisarm

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import com.brabefen.luna.alarms.model.ArmState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The alarm dashboard's default screen: tapping "away" arms the whole system once sensors are set
 * up, and before that asks to add sensors instead.
 */
@RunWith(RobolectricTestRunner::class)
class AlarmDashboardDefaultStateTest {

    /**
     * Each call builds a fresh activity, so the two tests share no composition or recorded calls.
     */
    private fun tapAway(hasSensors: Boolean): List<String> {
        // Each entry is the callback's name followed by its area and arm state.
        val calls = mutableListOf<String>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            AlarmDashboardDefaultState(
                viewState = AlarmDashboardViewState(
                    dashboardState = DashboardState.EverythingIsFine,
                    accessState = AccessState.FULL_ACCESS,
                    systemIconSetState = IconSetState.DISARMED,
                    hasSensorsSetup = hasSensors,
                ),
                openAreaModal = {},
                showAddSensorsDialog = { area, state -> calls += "addSensors $area $state" },
                armAlarm = { area, state -> calls += "arm $area $state" },
                disarmAlarm = { calls += "disarm $it" },
                dynamicBannerState = DynamicBannerViewState(),
                getIsAlarmArmed = { false },
                showDisarmAlarmDialog = {},
                startDeviceSetupActivity = {},
                hideDialogs = {},
                continueArmingProcess = {},
                closeAreaDialog = {},
                openAreaSettings = {},
                getAreaFilteredMessages = { DynamicBannerViewState() },
                launchAreaHelpContent = {},
            )
        }
        // Composition runs here; before this, the semantics tree read below may be empty.
        ShadowLooper.idleMainLooper()
        // The first clickable is the away button (the disarm button of a disarmed system is not).
        clickables(activity.window.decorView).first().config[SemanticsActions.OnClick].action!!.invoke()
        // Work posted by the click runs before the calls are returned.
        ShadowLooper.idleMainLooper()
        return calls
    }

    @Test
    fun awayArmsTheWholeSystemOnceSensorsAreSetUp() {
        // A one-entry list also proves that no other callback, such as disarm, fired on the tap.
        assertEquals(listOf("arm ALL_AREAS ${ArmState.ARM_STATE_ARMED}"), tapAway(hasSensors = true))
    }

    @Test
    fun awayWithoutSensorsAsksToAddThem() {
        assertEquals(listOf("addSensors ALL_AREAS ${ArmState.ARM_STATE_ARMED}"), tapAway(hasSensors = false))
    }

    /**
     * The Compose root is not measured first (unlike nodes in ComposeNodes), so this relies on the
     * idle after setContent.
     */
    private fun clickables(view: View): List<SemanticsNode> = when (view) {
        is ViewRootForTest -> all(view.semanticsOwner.unmergedRootSemanticsNode)
            .filter { SemanticsActions.OnClick in it.config }
        is ViewGroup -> (0 until view.childCount).flatMap { clickables(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Pre-order: a node comes before its children, so first() over the result follows top-down
     * tree order.
     */
    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
}
