package com.brabefen.luna.ui.main.keychain.emptyhouse

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.AppStart
import com.brabefen.luna.Luna
import com.brabefen.luna.model.House
import com.brabefen.luna.model.intermediary.HouseData
import com.brabefen.luna.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The house list's footer opens the empty houses screen, which lists the stored houses without devices. */
@RunWith(RobolectricTestRunner::class)
class EmptyHousesActivityTest {

    @Test
    fun listsTheStoredHouseWithoutDevices() {
        Luna.getApp().initToLevel(1)
        HouseData(House("empty-house-cabin", "Cabin")).save()
        val intent = EmptyHousesActivity.createIntent(ApplicationProvider.getApplicationContext())
        val activity = Robolectric.buildActivity(EmptyHousesActivity::class.java, intent).setup().get()
        assertTrue("Empty houses" in AppStart.visibleText(activity.window.decorView))

        // The screen's state, not its drawing: in a long test run Compose may draw the list a frame late.
        val viewModel = ViewModelProvider(activity)[EmptyHousesViewModel::class.java]
        var names = emptyList<String>()
        waitUntil(250) {
            names = viewModel.uiState.value.houses.map { it.name }
            names.isNotEmpty()
        }
        assertEquals(listOf("Cabin"), names)
    }
}
