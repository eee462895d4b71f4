/*
 * Builds a two-row control card inside a ConstraintLayout scope: a label with an optional caption,
 * an optional secondary text and an end icon. Each pass resets the scope, re-adds every
 * constraint, then compares helper hash codes to notify the caller after commit.
 */
package com.pelnetro.design.composables.card

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.Dimension
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.PelneTroLabelSmallText
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.dimens

private class PelneTroControlCardLayout(
	private val state: MutableState<Unit>,
	private val scope: ConstraintLayoutScope,
	private val onLayoutChanged: () -> Unit,
	private val caption: String?,
	private val isActive: Boolean,
	private val label: String,
	private val secondaryText: String?,
	private val icon: Icons
): @Composable () -> Unit {
	@Composable
	override fun invoke() {
		state.value = Unit
		// Captured before reset so it can be compared below with the value after this pass creates
		// its guidelines.
		val helpersHashCode = scope.helpersHashCode
		// Starts the constraints from empty on each pass, so only elements added in this pass are
		// constrained.
		scope.reset()
		with(scope) {
			val (itemTop, itemText, itemBottom, itemIcon) = scope.createRefs()
			val spacing4 = dimens().spacing4
			val spacing12 = dimens().spacing12
			val spacing16 = dimens().spacing16
			val alignmentTopMargin = dimens().spacing12

			// Row 1
			PelneTroLabelMediumText(
				modifier = Modifier
					.constrainAs(itemTop) {
						top.linkTo(parent.top)
						start.linkTo(parent.start)
					}
					.padding(
						start = dimens().spacing12,
						end = dimens().spacing12,
						top = alignmentTopMargin
					),
				text = label,
				color = if (isActive) MainTheme.colors.contentPrimary else MainTheme.colors.contentTertiary,
				maxLines = if (caption.isNullOrEmpty()) 2 else 1,
				overflow = TextOverflow.Ellipsis,
			)
			// Any non-null caption is drawn, even an empty one. With caption "" the label still
			// gets maxLines 2, and an empty caption row is added below it.
			if (caption != null) {
				PelneTroLabelSmallText(
					modifier = Modifier
						.constrainAs(itemText) {
							top.linkTo(itemTop.bottom, spacing4)
							start.linkTo(parent.start)
						}
						.padding(
							start = dimens().spacing12,
							end = dimens().spacing12
						),
					text = caption,
					color = MainTheme.colors.contentTertiary,
					maxLines = 1,
					overflow = TextOverflow.Ellipsis,
				)
			}

			// Row 2
			val endGuideline = createGuidelineFromEnd(34.dp)
			// The icon spans from the parent top down to this line, and the secondary text ends
			// spacing16 above it.
			val bottomGuideline = createGuidelineFromBottom(MainTheme.dimens.spacing32)
			if (secondaryText != null) {
				PelneTroLabelSmallText(
					modifier = Modifier
						.constrainAs(itemBottom) {
							top.linkTo(itemIcon.top)
							start.linkTo(parent.start, spacing12)
							width = Dimension.fillToConstraints
							bottom.linkTo(bottomGuideline, spacing16)
						},
					text = secondaryText,
					color = if (isActive) MainTheme.colors.contentSecondary else MainTheme.colors.contentTertiary,
					maxLines = 2,
				)
			}
			PelneTroIcon(
				modifier = Modifier
					.constrainAs(itemIcon) {
						// This keeps the icon in the last 34dp and centers it between the parent
						// top and the bottom guideline.
						start.linkTo(endGuideline)
						top.linkTo(parent.top)
						bottom.linkTo(bottomGuideline)
						end.linkTo(parent.end)
					}
					.size(dimens().spacing40),
				icon = icon,
				tint = if (isActive) MainTheme.colors.contentPrimary else MainTheme.colors.contentTertiary
			)
		}
		// A changed hash means the helpers differ from the last pass, and SideEffect defers the
		// callback until this composition is applied.
		if (scope.helpersHashCode != helpersHashCode) {
			SideEffect {
				onLayoutChanged()
			}
		}
	}
}
