package com.brabefen.luna.ui.settings.accessManagement.multicredential.view

/**
 * Ignores its argument and always returns null, so every row shares one content type.
 */
internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return null // no content type for the item
    }
}
