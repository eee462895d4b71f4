package com.brabefen.luna.orchestra.util.recycler

import android.view.View
import android.view.ViewGroup

/** Makes the row view of a recycler list for a view type. */
interface ViewFactory {
    fun createView(parent: ViewGroup, viewType: Int): View
}
