package com.pelnetro.design.composables.selectionPopup

// Default content type for string items: none.
internal object StringItemsNullContentType : (String) -> Any? {
    /**
     * Ignores the item; every string maps to the same null type.
     */
    override fun invoke(item: String): Any? {
        return null
    }
}
