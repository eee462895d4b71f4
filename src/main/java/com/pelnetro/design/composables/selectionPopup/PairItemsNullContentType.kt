package com.pelnetro.design.composables.selectionPopup

// Default content type for pair items: none.
internal object PairItemsNullContentType : (Pair<String, String>) -> Any? {
    /**
     * Ignores the pair; every item reports the same null type.
     */
    override fun invoke(item: Pair<String, String>): Any? {
        return null
    }
}
