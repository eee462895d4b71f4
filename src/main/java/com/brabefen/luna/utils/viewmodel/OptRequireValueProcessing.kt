/*
 * Maps a Processing result to whatever its throwNotAllowed call returns.
 */
package com.brabefen.luna.utils.viewmodel

object OptRequireValueProcessing : (ViewModelResult.Processing<*>) -> Any? {
    override fun invoke(it: ViewModelResult.Processing<*>): Any? {
        return it.throwNotAllowed()
    }
}
