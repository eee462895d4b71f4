/*
 * Dashboard screen state: a refresh flag, a no-house flag and a map from house id to name.
 */
package com.brabefen.luna.main.home.vm

data class DashboardUiState(
	val swipeRefresh: Boolean = false,
	val emptyHouse: Boolean = true,
	val houseIdNameMap: Map<String, String> = mapOf()
)
