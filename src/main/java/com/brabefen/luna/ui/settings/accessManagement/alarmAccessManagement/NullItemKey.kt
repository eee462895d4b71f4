/*
 * Stateless function that returns null for any item it receives.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

internal object NullItemKey : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? = null
}
