/*
 * Checks the grouping use case, which is invoked as a function on a device list and returns one
 * flat list in which each section header is followed by its devices. Sections are ordered by the
 * position of their first device. A null category goes under Accessories, and a null name becomes
 * an empty string.
 */
package com.brabefen.luna.main.house.favorite.devicelist

import com.brabefen.luna.main.house.favorite.model.DeviceCategory
import com.brabefen.luna.main.house.favorite.model.FavoriteContent
import com.brabefen.luna.main.house.favorite.model.FavoriteSection
import com.brabefen.luna.main.house.favorite.model.HouseDevice
import org.junit.Assert.assertEquals
import org.junit.Test

class FavoriteDevicesGroupingUseCaseTest {

    /**
     * Sets only the id, name, category and a u-prefixed second id; every other field is null.
     */
    private fun device(id: String, name: String?, category: DeviceCategory?) =
        HouseDevice(id, name, null, "u-$id", null, null, null, null, null, null, category)

    @Test
    fun devicesFollowTheirSectionInTheOrderSectionsFirstAppear() {
        val items = FavoriteDevicesGroupingUseCase()(
            listOf(
                device("w1", "Window", DeviceCategory.WINDOWS),
                device("l1", null, DeviceCategory.LOCK),
                device("x1", "Sensor", null),
                device("w2", "Skylight", DeviceCategory.WINDOWS),
            ),
        )

        // w2 follows w1 under Windows even though l1 and x1 sit between them in the input.
        assertEquals(
            listOf(
                FavoriteSection.Windows,
                FavoriteContent("w1", "u-w1", "Window"),
                FavoriteContent("w2", "u-w2", "Skylight"),
                FavoriteSection.Locks,
                FavoriteContent("l1", "u-l1", ""),
                FavoriteSection.Accessories,
                FavoriteContent("x1", "u-x1", "Sensor"),
            ),
            items,
        )
    }
}
