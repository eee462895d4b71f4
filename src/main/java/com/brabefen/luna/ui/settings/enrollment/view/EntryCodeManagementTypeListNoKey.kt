/*
 * Key function that returns null for every item, whatever is passed in.
 */
package com.brabefen.luna.ui.settings.enrollment.view

object EntryCodeManagementTypeListNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
