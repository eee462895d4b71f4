package com.brabefen.luna.settings.subscriptions.ui

class DatePickerItemKeyLambda(
    private val cloudEvents: List<Any>
): (Int) -> Any?{

    // Reads the item at the index but yields no value
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here, even though the value is discarded.
        cloudEvents[index]
        return null
    }
}
