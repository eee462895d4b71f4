/*
 * Turns a per-area content-type function into an index lookup over items; an out-of-range index
 * throws.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import com.brabefen.luna.alarms.model.SecurityArea

internal class ItemContentTypeFromList(
    private val contentType: (SecurityArea) -> Any?,
    private val items: List<SecurityArea>,
) : (Int) -> Any? {

    override fun invoke(index: Int) = items[index].let(contentType)
}
