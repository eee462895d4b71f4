/*
 * Serializable holder of an id, title and label, each of which may be null.
 */
package com.brabefen.luna.model.subscription

import kotlinx.serialization.Serializable

@Serializable
data class LabelInfo(
    val id:String?,
    val title: String?,
    val label:String?
    )
