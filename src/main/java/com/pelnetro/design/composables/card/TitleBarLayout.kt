/*
 * Supplies title bar content for a ConstraintLayout: an optional clickable back icon at the start,
 * a centered title and an optional clickable settings icon at the end. After every composition the
 * scope's container object is cloned into a RawConstraintSet. That set either seeds both stored
 * sets or is sent over the channel.
 */
package com.pelnetro.design.composables.card

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.channels.Channel

private class TitleBarLayout(
	private val state: MutableState<Unit>,
	private val ref: Ref<CompositionSource>,
	private val scope: ConstraintLayoutScope,
	private val channel: Channel<RawConstraintSet>,
	private val firstSet: MutableState<RawConstraintSet?>,
	private val secondSet: MutableState<RawConstraintSet?>,
	private val showBack: Boolean,
	private val onBack: () -> Unit,
	private val title: String,
	private val showSettings: Boolean,
	private val onSettings: () -> Unit
): @Composable () -> Unit {
	@Composable
	override fun invoke() {
		state.value = Unit
		// Only a ref still at Unknown is moved to Content, and any other value is left as it is.
		if (ref.value == CompositionSource.Unknown) {
			ref.value = CompositionSource.Content
		}
		scope.reset()
		with(scope) {
			val (backIconRef, titleTextRef, settingsIconRef) = scope.createRefs()
			if (showBack) {
				PelneTroIcon(
					modifier = Modifier
						.constrainAs(backIconRef) {
							start.linkTo(parent.start)
							centerVerticallyTo(parent)
						}
						.padding(start = MainTheme.dimens.spacing16)
						.clickable(onClick = onBack),
					icon = Icons.XMARK
				)
			}
			PelneTroLabelMediumText(
				modifier = Modifier.constrainAs(titleTextRef) {
					centerTo(parent)
				},
				text = title
			)
			if (showSettings) {
				PelneTroIcon(
					modifier = Modifier
						.constrainAs(settingsIconRef) {
							end.linkTo(parent.end)
							centerVerticallyTo(parent)
						}
						.padding(end = MainTheme.dimens.spacing20)
						.clickable(onClick = onSettings),
					icon = Icons.COG
				)
			}
		}
		SideEffect {
			val newSet = RawConstraintSet(scope.containerObject.clone())
			// While either slot is empty, both receive the same new set so they start equal. Once
			// both are filled, each later set goes to the channel instead.
			if (firstSet.value == null || secondSet.value == null) {
				firstSet.value = newSet
				secondSet.value = firstSet.value
			} else {
				// trySend never suspends. If the channel can't accept the set, it is not delivered
				// and the stored sets stay unchanged.
				channel.trySend(newSet)
			}
		}
	}
}
