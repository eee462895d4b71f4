package com.brabefen.luna.utils.theme

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

/** Pieces of the app's look that code builds rather than layouts. */
object LunaThemed {

    /**
     * The divider between the rows of a vertical list: [drawable] (else the theme's list divider), inset by
     * [insetStartDp] at the start (null: none) and [insetEndDp] at the end.
     */
    @JvmOverloads
    fun newListItemDivider(
        context: Context,
        drawable: Drawable? = null,
        insetStartDp: Int? = null,
        insetEndDp: Int = 0,
    ): RecyclerView.ItemDecoration {
        val decoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        val density = context.resources.displayMetrics.density
        val divider = drawable ?: decoration.drawable
        if (divider != null) {
            decoration.setDrawable(
                InsetDrawable(divider, ((insetStartDp ?: 0) * density).toInt(), 0, (insetEndDp * density).toInt(), 0)
            )
        }
        return decoration
    }
}
