/*
 * Maps a Failure result to whatever its throwNotAllowed call returns.
 */
package com.brabefen.luna.utils.viewmodel

object OptRequireValueTransformFailure : (ViewModelResult.Failure<*>) -> Any? {
    override fun invoke(it: ViewModelResult.Failure<*>): Any? {
        return it.throwNotAllowed()
    }
}
