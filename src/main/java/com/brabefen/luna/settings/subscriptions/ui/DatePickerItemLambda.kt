/*
 * Passes an index and cloudEvents[index] to onDateSelected and returns its result.
 */
package com.brabefen.luna.settings.subscriptions.ui

class DatePickerItemLambda(
    private val onDateSelected: (Int, Any) -> Any,
    private val cloudEvents: List<Any>
): (Int) -> Any{
    override fun invoke(index: Int): Any = onDateSelected(index, cloudEvents[index])
}
