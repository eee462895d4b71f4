package com.brabefen.luna.main.home.ui.usecase

import com.brabefen.luna.main.home.model.DashboardCardData
import javax.inject.Inject

class MoveFavoriteItemsUseCase @Inject constructor() {
	operator fun invoke(
		favoriteItems: List<DashboardCardData>,
		fromIndex: Int,
		toIndex: Int,
		favoriteColumn: Int
	): List<DashboardCardData> {
		// Works on a copy, so the caller's list is not changed.
		return favoriteItems.toMutableList().apply {
			// Move the dragging item to the dragged over index
			val draggedItem = removeAt(fromIndex)
			add(toIndex, draggedItem)
			// When a group of same type items does not fill whole rows, pull the next item of that type up to the end of the group
			var i = 0
			while (i < size) {
				val currentItem = get(i).cardType
				var spanCount = 0
				while (i < size && get(i).cardType == currentItem) {
					spanCount += currentItem.columnSpan
					i++
				}
				// With 4 columns, a group spanning 2+1 leaves a gap, so the next item of that type
				// is moved to index i.
				if (spanCount % favoriteColumn != 0) {
					val sameTypeIndex = subList(i, size).indexOfFirst { it.cardType == currentItem }
					if (sameTypeIndex >= 0) {
						val sameTypeItem = removeAt(sameTypeIndex + i)
						add(i, sameTypeItem)
						// Only one item is pulled per group, and the scan resumes after it.
						i++
					}
				}
			}
		}
	}
}
