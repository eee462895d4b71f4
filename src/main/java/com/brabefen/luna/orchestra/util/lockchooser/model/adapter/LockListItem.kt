package com.brabefen.luna.orchestra.util.lockchooser.model.adapter

/** A row of a lock chooser's list: its view [type] and what it shows. */
data class LockListItem(val type: Int, val data: Any?)
