/*
 * Holds a type plus start and end times, all null unless given.
 */
package com.quabevan.network.model

data class EventVideoInfo(val type: String? = null,
                          val startTime: Long? = null,
                          val endTime: Long? = null)
