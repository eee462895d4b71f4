package com.brabefen.luna.main.house.favorite.devicelist

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.R
import com.brabefen.luna.click
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.texts
import com.brabefen.luna.waitUntil
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** A house's favourites: its devices listed with the stored favourites ticked; a tick and save stores the new set. */
@RunWith(RobolectricTestRunner::class)
class FavoriteDevicesActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private fun favouriteIds(): List<String> =
        JsonParser.parseString(cloud.get("houses/h-fav/devices/favorites")).asJsonObject["devices"].asJsonArray
            .map { it.asJsonObject["deviceID"].asString }

    @Test
    fun tickingADeviceAndSavingStoresItAmongTheHousesFavourites() {
        cloud.put("houses/h-fav/devices", """{"devices":[{"deviceID":"d1","deviceName":"Front door"},{"deviceID":"d2","deviceName":"Garage"}]}""")
        cloud.put("houses/h-fav/devices/favorites", """{"devices":[{"deviceID":"d1"}]}""")
        val intent = FavoriteDevicesActivity.createIntent(ApplicationProvider.getApplicationContext(), "h-fav")
        val activity = Robolectric.buildActivity(FavoriteDevicesActivity::class.java, intent).setup().get()

        val viewModel = ViewModelProvider(activity)[FavoriteDevicesViewModel::class.java]
        // Both conditions are needed. The stored favourite must have reached the view model, and
        // the list must be drawn, or the later click on Garage could find no node.
        waitUntil { viewModel.uiState.value.originalSelectedDeviceIds.isNotEmpty() && "Garage" in texts(activity) }
        // Before any tick, the current selection equals the stored one: d1 alone.
        assertEquals(setOf("d1"), viewModel.uiState.value.currentSelectedDeviceIds)
        assertTrue("Front door" in texts(activity))
        click(activity, "Garage")
        // The save action reads the selection the screen last drew: a frame passes first.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        click(activity, activity.getString(R.string.common_save))

        waitUntil { favouriteIds().size == 2 }
        assertEquals(setOf("d1", "d2"), favouriteIds().toSet())
    }

    /** A stored favourite of a device no longer in the house: select all still ticks every listed device. */
    @Test
    fun selectAllTicksEveryListedDeviceBesideAFavouriteNoLongerListed() {
        cloud.put("houses/h-fav/devices", """{"devices":[{"deviceID":"d1","deviceName":"Front door"},{"deviceID":"d2","deviceName":"Garage"}]}""")
        // d9 is stored as a favourite but is not among the house's listed devices.
        cloud.put("houses/h-fav/devices/favorites", """{"devices":[{"deviceID":"d1"},{"deviceID":"d9"}]}""")
        val intent = FavoriteDevicesActivity.createIntent(ApplicationProvider.getApplicationContext(), "h-fav")
        val activity = Robolectric.buildActivity(FavoriteDevicesActivity::class.java, intent).setup().get()

        val viewModel = ViewModelProvider(activity)[FavoriteDevicesViewModel::class.java]
        waitUntil { viewModel.uiState.value.originalSelectedDeviceIds.isNotEmpty() && "Garage" in texts(activity) }
        click(activity, activity.getString(R.string.favorite_devices_select_all))

        // The check uses containsAll rather than equality. Whether d9 stays in the selection or is
        // dropped is left open; only the two listed devices must be ticked.
        assertTrue(viewModel.uiState.value.currentSelectedDeviceIds.containsAll(setOf("d1", "d2")))
    }

    /** Each device is listed under its category's section, the category as the cloud names it. */
    @Test
    fun devicesAreListedUnderTheirCategoriesSections() {
        // d1 is a lock and d2 is windows; no device falls under any other category, and the
        // favourites start empty.
        cloud.put("houses/h-fav/devices", """{"devices":[{"deviceID":"d1","deviceName":"Front door","category":"lock"},{"deviceID":"d2","deviceName":"Kitchen","category":"windows"}]}""")
        cloud.put("houses/h-fav/devices/favorites", """{"devices":[]}""")
        val intent = FavoriteDevicesActivity.createIntent(ApplicationProvider.getApplicationContext(), "h-fav")
        val activity = Robolectric.buildActivity(FavoriteDevicesActivity::class.java, intent).setup().get()

        waitUntil { "Kitchen" in texts(activity) }
        // Accessories is looked up too, so the check also proves that no header is drawn for a
        // section without devices. The expected result is the lock header followed by the windows
        // header, in the order texts returns them.
        val sections = listOf(R.string.cat_lock, R.string.cat_windows, R.string.cat_accessories).map(activity::getString)
        assertEquals(sections.take(2), texts(activity).filter { it in sections })
    }
}
