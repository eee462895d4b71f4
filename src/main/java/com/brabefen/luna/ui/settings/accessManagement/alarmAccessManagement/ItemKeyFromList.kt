/*
 * Turns a per-area key function into an index lookup over items, so keys follow list positions.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import com.brabefen.luna.alarms.model.SecurityArea

internal class ItemKeyFromList(
    private val key: (SecurityArea) -> Any,
    private val items: List<SecurityArea>,
) : (Int) -> Any {

    override fun invoke(index: Int) = items[index].let(key)
}
