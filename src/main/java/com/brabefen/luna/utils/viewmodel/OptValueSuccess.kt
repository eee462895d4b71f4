/*
 * Maps a Success result to its stored value, typed Any?.
 */
package com.brabefen.luna.utils.viewmodel

object OptValueSuccess : (ViewModelResult.Success<*>) -> Any? {
    override fun invoke(it: ViewModelResult.Success<*>): Any? {
        return it.value
    }
}
