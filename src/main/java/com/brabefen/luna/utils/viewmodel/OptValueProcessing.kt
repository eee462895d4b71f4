/*
 * Maps every Processing result to null, never reading its contents.
 */
package com.brabefen.luna.utils.viewmodel

object OptValueProcessing : (ViewModelResult.Processing<*>) -> Nothing? {
    override fun invoke(it: ViewModelResult.Processing<*>): Nothing? {
        return null
    }
}
