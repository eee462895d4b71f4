/*
 * Collects pairs of view type and layout in a Builder; build copies them into a factory that
 * inflates the matching layout for each row.
 */
package com.brabefen.luna.orchestra.util.recycler

import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

/** Builds [ViewFactory]s that inflate one layout per view type. */
object ViewFactories {

    @JvmStatic
    fun newViewHolderFactoryBuilder(): Builder = Builder()

    class Builder {
        private val layouts = SparseIntArray()

        fun put(viewType: Int, @LayoutRes layout: Int): Builder = apply { layouts.put(viewType, layout) }

        // The clone keeps later put calls from changing factories already built.
        fun build(): ViewFactory = LayoutViewFactory(layouts.clone())
    }

    private class LayoutViewFactory(private val layouts: SparseIntArray) : ViewFactory {
        override fun createView(parent: ViewGroup, viewType: Int): View {
            val layout = layouts.get(viewType, 0)
            // 0 is the fallback for a missing key, so an unregistered view type throws
            // IllegalArgumentException.
            require(layout != 0) { "No layout for view type $viewType" }
            return LayoutInflater.from(parent.context).inflate(layout, parent, false)
        }
    }
}
