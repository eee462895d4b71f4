/*
 * Maps every Failure result to null, never reading its contents.
 */
package com.brabefen.luna.utils.viewmodel

object OptValueTransformFailure : (ViewModelResult.Failure<*>) -> Nothing? {
    override fun invoke(it: ViewModelResult.Failure<*>): Nothing? {
        return null
    }
}
