/*
 * Inflates an activity's ViewBinding by reflection. The first read of value calls the binding
 * class's static inflate(LayoutInflater) and caches the result, and later reads return the cached
 * binding.
 */
package com.brabefen.luna.utils.viewbinding

import android.app.Activity
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding
import kotlin.reflect.KClass

/** An activity's view binding, inflated through the binding's static inflate(LayoutInflater) on first use. */
class ViewBindingLazy<T : ViewBinding>(private val bindingClass: KClass<T>, private val activity: Activity) : Lazy<T> {

    private var binding: T? = null

    override val value: T
        get() = binding ?: bindingClass.java.getMethod("inflate", LayoutInflater::class.java)
            .invoke(null, activity.layoutInflater)
            .let { bindingClass.java.cast(it)!! }
            .also { binding = it }

    /**
     * True only after value has been read once.
     */
    override fun isInitialized(): Boolean = binding != null
}
