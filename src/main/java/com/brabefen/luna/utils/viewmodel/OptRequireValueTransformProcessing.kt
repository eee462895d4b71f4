/*
 * Maps a Processing result to whatever its own throwNotAllowed call returns.
 */
package com.brabefen.luna.utils.viewmodel

object OptRequireValueTransformProcessing : (ViewModelResult.Processing<*>) -> Any? {
    override fun invoke(it: ViewModelResult.Processing<*>): Any? {
        return it.throwNotAllowed()
    }
}
