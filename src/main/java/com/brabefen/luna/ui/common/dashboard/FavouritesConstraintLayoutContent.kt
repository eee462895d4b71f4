/*
 * Composes the favourites section inside a constraint layout: a header title, edit and add icons
 * shown only outside editing mode, and a column holding an optional editing hint and the
 * favourites list. Each composition writes the shared layoutPass state, resets the
 * ConstraintLayoutScope and recreates its four refs, then places each child through constrainAs
 * with a remembered constraint object. Click handlers and list callbacks are small action classes
 * remembered per view model or callback, so recomposition reuses the same instances while those
 * keys stay unchanged. Favourite locks and houses are read from the two State objects during
 * composition, and a SideEffect hands the scope, the shared size and offset maps and the channel
 * to ConstraintLayoutEffect.
 */
package com.brabefen.luna.ui.common.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.ui.main.house.HouseViewModel
import com.pelnetro.design.composables.PelneTroHeaderSmallText
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.channels.Channel

/**
 * Content of the favourites section's constraint layout: header, edit/add icons and the favourites list.
 */
internal class FavouritesConstraintLayoutContent(
    private val layoutPass: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<ChainParams>,
    private val sizeState: MutableState<Map<Any, ConstraintLayoutTag>>,
    private val offsetState: MutableState<Map<Any, ConstraintLayoutTag?>>,
    private val modifier: Modifier,
    private val isEditing: Boolean,
    private val viewModel: StatusDashboardViewModel,
    private val onAdd: () -> Unit,
    private val alarmHub: AlarmHub,
    private val houseViewModel: HouseViewModel,
    private val showAlarms: Boolean,
    private val houses: List<House>,
    private val cardData: FavoritesCardData,
    private val locksState: State<StatusDashboardViewState.Locks?>,
    private val housesState: State<StatusDashboardViewState.Houses?>
) {
    @Composable
    operator fun invoke() {
        layoutPass.value = Unit
        // Only an Unknown source is replaced, so a source already recorded by the layout is kept.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // The scope is reset before createRefs, so each pass starts from a clean scope rather than
        // adding refs to the previous pass's set.
        scope.reset()
        // All four refs are created on every pass, but editButton and addButton are only
        // constrained when not editing.
        val (text, editButton, addButton, listArea) = scope.createRefs()

        val theme = MainTheme

        // remember without keys builds the constraint object once and reuses it across
        // recompositions.
        val textModifier = scope.constrainAs(modifier, text, remember { NoConstraints })
            .padding(start = theme.dimens.spacing16)
        PelneTroHeaderSmallText(
            modifier = textModifier,
            text = stringResource(R.string.favourites_name),
            color = theme.colors.contentPrimary,
            textAlign = TextAlign.Start
        )

        if (!isEditing) {
            // Keyed on addButton because the edit icon is positioned relative to the add icon's
            // ref; a new ref yields new constraints.
            val editModifier = scope.constrainAs(modifier, editButton, remember(addButton) {
                EditIconConstraints(addButton)
            })
                .clickable(onClick = remember(viewModel) { EditClickAction(viewModel) })
                .padding(start = theme.dimens.spacing4, end = theme.dimens.spacing16)
            PelneTroIcon(modifier = editModifier, icon = Icons.PENCIL)

            val addModifier = scope.constrainAs(modifier, addButton, remember { AddIconConstraints })
                .clickable(onClick = remember(onAdd) { AddClickAction(onAdd) })
                .padding(start = theme.dimens.spacing4, end = theme.dimens.spacing16)
            PelneTroIcon(modifier = addModifier, icon = Icons.PLUS)
        }


        // The list area is constrained against the text ref, so it follows the header's position.
        val contentModifier = scope.constrainAs(modifier.padding(0.dp),
            listArea,
            remember(text) { ListConstraints(text) })
        Column(
            modifier = contentModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // In editing mode a hint label sits above the list, in place of the hidden edit and
            // add icons.
            if (isEditing) {
                PelneTroLabelMediumText(
                    modifier =
                    modifier
                        .fillMaxWidth()
                        .padding(
                            start = theme.dimens.spacing16, top = theme.dimens.spacing8, end = theme.dimens.spacing16
                        ),
                    text = stringResource(R.string.edit_favourites_header_text)
                )
            }
            // Reading locksState and housesState here means a change to either recomposes this
            // content with fresh favourites.
            FavouritesList(
                modifier = modifier.fillMaxWidth(),
                alarmHub = alarmHub,
                locks = locksState.favouriteLocks(),
                houseStates = housesState.favouriteHouses(),
                onAllOpen = remember(houseViewModel) { OpenHouseAction(houseViewModel) },
                onAlarmsOpen = remember(houseViewModel) { OpenAlarmsAction(houseViewModel) },
                onHouseSelect = remember(houseViewModel) { HouseSelectAction(houseViewModel) },
                addAlarms = showAlarms,
                viewModel = viewModel,
                isEditing = isEditing,
                houses = houses,
                cardData = cardData
            )
        }
        // Hands the constraints collected in this pass back to the layout after composition
        SideEffect(effect = remember(scope, channel) {
            // Keyed on scope and channel so the same effect object is reused while neither
            // changes.
            ConstraintLayoutEffect(scope, sizeState, offsetState, channel)
        })
    }
}
