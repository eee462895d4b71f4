package com.brabefen.luna.settings.base.view.viewholder

import android.view.View

/** A blank row between two sections of a settings list. */
class SectionSeparatorViewHolder(view: View) : SettingModelViewHolder(view)
