/*
 * Renders the security area selection content with two areas, made from a mock area with new ids
 * and names. It taps the select-all row, then continue, and checks that the connect callback got
 * both ids in list order. Each connect call appends its list to sent, so the nested list also
 * proves continue fired once.
 */
package com.brabefen.luna.sharedUseCases.integrations

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.brabefen.luna.R
import com.brabefen.luna.alarms.MockAlarmDevices
import com.brabefen.luna.alarms.data.mapper.toSecurityArea
import com.brabefen.luna.click
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Choosing the alarm areas that a lock's unlock disarms. */
@RunWith(RobolectricTestRunner::class)
class SelectSecurityAreasScreenTest {

    @Test
    fun theFirstRowSelectsEveryArea() {
        val areas = listOf(
            MockAlarmDevices.mockSecurityArea.copy(areaId = "a1", name = "Home").toSecurityArea(),
            MockAlarmDevices.mockSecurityArea.copy(areaId = "a2", name = "Garage").toSecurityArea()
        )
        val sent = mutableListOf<List<String>>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            SelectSecurityAreasScreenContent(
                securityAreas = areas, singleSelection = false, instructions = "Pick areas", onBackPressed = {},
                onConnectClicked = { sent += it }, showNoneOption = false
            )
        }
        ShadowLooper.idleMainLooper()
        click(activity, activity.getString(R.string.luna_integrations_select_all))
        // Idles again so the selection change recomposes before continue is tapped.
        ShadowLooper.idleMainLooper()
        click(activity, activity.getString(R.string.title_continue))
        assertEquals(listOf(listOf("a1", "a2")), sent)
    }
}
