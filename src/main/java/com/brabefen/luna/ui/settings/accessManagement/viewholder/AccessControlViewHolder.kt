package com.brabefen.luna.ui.settings.accessManagement.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** The base of the rows of a user's access screen. */
abstract class AccessControlViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
