package com.brabefen.luna.orchestra.util.recycler.model

/**
 * One row of a recycler list: the identifier that names the row, the data it shows, the view type
 * that picks its view holder and the action a click on it reports.
 */
data class ListItemModel<I, D>(
    val identifier: I,
    val data: D,
    val viewType: Int = 0,
    val clickAction: Int = 0
) {
    constructor(clickAction: Int, identifier: I, model: D) : this(identifier, model, 0, clickAction)
}
