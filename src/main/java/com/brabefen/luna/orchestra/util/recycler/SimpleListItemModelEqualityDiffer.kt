package com.brabefen.luna.orchestra.util.recycler

import androidx.recyclerview.widget.DiffUtil
import com.brabefen.luna.orchestra.util.recycler.model.ListItemModel

/** Rows are the same row when their identifiers are equal, and unchanged when the whole models are equal. */
class SimpleListItemModelEqualityDiffer<I, D> : DiffUtil.ItemCallback<ListItemModel<I, D>>() {
    override fun areItemsTheSame(oldItem: ListItemModel<I, D>, newItem: ListItemModel<I, D>): Boolean =
        oldItem.identifier == newItem.identifier

    override fun areContentsTheSame(oldItem: ListItemModel<I, D>, newItem: ListItemModel<I, D>): Boolean =
        oldItem == newItem
}
