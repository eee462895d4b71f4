package com.brabefen.luna.orchestra.util.recycler

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Makes the view holder of a row view made by a [ViewFactory] for the same view type. */
interface ViewHolderFactory<VH : RecyclerView.ViewHolder> {
    fun create(view: View, viewType: Int): VH
}
