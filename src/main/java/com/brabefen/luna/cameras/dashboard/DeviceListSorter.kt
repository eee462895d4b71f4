package com.brabefen.luna.cameras.dashboard

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.brabefen.luna.model.doorbell.Doorbell

/**
 * Keeps the user's order of the cameras of one list (a house): [sortedDevices] shows the saved
 * order, cameras not yet ordered come after in the order given; [swap] moves one and saves.
 */
class DeviceListSorter(devices: List<Doorbell>, private val listId: String, context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    val sortedDevices: SnapshotStateList<Doorbell> = mutableStateListOf<Doorbell>().apply {
        val order = prefs.getString(listId, null)?.split(SEPARATOR).orEmpty()
        addAll(devices.sortedBy { order.indexOf(it.id).let { i -> if (i < 0) Int.MAX_VALUE else i } })
    }

    fun swap(from: Int, to: Int) {
        if (from !in sortedDevices.indices || to !in sortedDevices.indices) return
        sortedDevices.add(to, sortedDevices.removeAt(from))
        prefs.edit().putString(listId, sortedDevices.joinToString(SEPARATOR) { it.id.orEmpty() }).apply()
    }

    private companion object {
        const val PREFS_NAME = "camera_dashboard_order"
        const val SEPARATOR = ","
    }
}
