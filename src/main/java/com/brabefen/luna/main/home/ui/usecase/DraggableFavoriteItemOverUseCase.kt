/*
 * Decides whether a dragged favorite card may be dropped on the hovered position in a grid of
 * favoriteColumn columns, returning true to allow the drop.
 */
package com.brabefen.luna.main.home.ui.usecase

import com.brabefen.luna.main.home.model.DashboardCardData
import javax.inject.Inject

class DraggableFavoriteItemOverUseCase @Inject constructor() {
	operator fun invoke(
		favoriteItems: List<DashboardCardData>,
		draggingIndex: Int,
		draggedOverIndex: Int,
		favoriteColumn: Int
	): Boolean {
		// Only the hovered index is range-checked, so draggingIndex must already be a valid index.
		if (draggedOverIndex !in favoriteItems.indices) return false

		val draggingItemId = favoriteItems[draggingIndex].id
		var draggingItemCardType = favoriteItems[draggingIndex].cardType
		val targetCardType = favoriteItems[draggedOverIndex].cardType

		// Two cards of the same type can always swap places.
		if (draggingItemCardType == targetCardType) return true

		// When dragging backward or onto itself, the target's type group is checked; when dragging
		// forward, the dragged card's own type is checked.
		draggingItemCardType = if (draggingIndex >= draggedOverIndex) targetCardType else draggingItemCardType

		val currentTypeItems = favoriteItems
			.take(draggedOverIndex)
			.filter { it.cardType == draggingItemCardType }
			.filter { it.id != draggingItemId }

		val currentTypeItemsSpanCount = currentTypeItems
			.sumOf { it.cardType.columnSpan }

		// Cards of the checked type before the target, excluding the dragged card, must fill whole
		// rows. For example, spans 2 and 1 in a 2-column grid give 3 % 2 = 1, so the drop is
		// refused.
		if ((currentTypeItemsSpanCount % favoriteColumn) != 0) return false

		// Check if the next item to the right is of the same type
		return if (draggingIndex < draggedOverIndex) {
			val draggingItemSize = favoriteItems.subList(draggingIndex + 1, draggedOverIndex + 1).sumOf { it.cardType.columnSpan }
			val nextItemAfterDragged = favoriteItems.getOrNull(draggedOverIndex + 1)
			if (draggingItemSize < favoriteColumn && nextItemAfterDragged?.cardType == targetCardType) {
				false
			} else true
		} else {
			true
		}
	}
}
