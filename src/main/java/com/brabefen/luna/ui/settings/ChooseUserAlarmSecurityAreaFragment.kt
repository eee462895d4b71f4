/*
 * Shows a settings screen where the user picks one security area of an alarm, or none. The
 * fragment reads the alarm id from its arguments, asks the shared view model to load that alarm's
 * areas once composition starts, and renders the result through ChooseSecurityArea. The retry
 * button reloads the areas for the same alarm. A choice from a list row goes back to the fragment,
 * which writes it into both activity-scoped view models, so other screens in the same activity see
 * it. The list keeps its own selection state so the tapped row is highlighted at once.
 */
package com.brabefen.luna.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.brabefen.luna.R
import com.brabefen.luna.alarms.devices.ChooseSecurityAreaViewModel
import com.brabefen.luna.alarms.model.AreaId
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.ui.settings.accessManagement.invitations.InvitationsViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.listItem.PelneTroRadioItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class ChooseUserAlarmSecurityAreaFragment : Fragment() {

    /**
     * Scoped to the host activity rather than this fragment, so the loaded areas and the selection
     * outlive this fragment and are shared with other fragments of that activity.
     */
    val viewModel: ChooseSecurityAreaViewModel by activityViewModels()
    private val invitationsViewModel: InvitationsViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        return ComposeView(requireActivity()).apply {
            setContent {
                // The id is read inside composition, so a fragment built without newInstance fails
                // with this exception when the content is first composed, not when the fragment is
                // created.
                val alarmId = arguments?.getString(ALARM_ID_ARG) ?: throw IllegalStateException("AlarmId is not provided!")

                val viewState = viewModel.viewState.collectAsState()

                // The Unit key makes the load run once when the content enters composition;
                // recompositions from new view states do not start it again.
                LaunchedEffect(Unit) {
                    viewModel.getSecurityAreas(alarmId)
                }

                // The selected area is passed as a plain value read during this composition; the
                // list below keeps its own copy after first composition.
                ChooseSecurityArea(
                    viewState.value,
                    viewModel.selectedSecurityArea,
                    onSelect = {
                        viewModel.updateSelectedSecurityArea(it)
                        invitationsViewModel.selectedAlarmSecurityArea = it
                    },
                ) {
                    // The trailing lambda is the retry action, which reloads with the same alarm
                    // id captured above.
                    viewModel.getSecurityAreas(alarmId)
                }
            }
        }
    }

    companion object {
        /**
         * The same key is written by newInstance and read in onCreateView, so the two must stay in
         * step.
         */
        private const val ALARM_ID_ARG = "AlarmId"

        @JvmStatic
        fun newInstance(alarmId: String): ChooseUserAlarmSecurityAreaFragment {
            val fragment = ChooseUserAlarmSecurityAreaFragment()
            val args = Bundle()
            args.putString(ALARM_ID_ARG, alarmId)
            fragment.arguments = args
            return fragment
        }
    }
}

@Composable
fun ChooseSecurityArea(
    result: ViewModelResult<List<SecurityArea>>,
    area: SecurityArea?,
    onSelect: (SecurityArea?) -> Unit,
    onRetry: () -> Unit
) {
    MainTheme {
        Surface {
            // SecurityAreaResultContent returns a composable lambda, and the trailing parentheses
            // invoke it here inside the Surface.
            SecurityAreaResultContent(result, onRetry, area, onSelect)()
        }
    }
}

@Composable
fun ErrorScreen(onRetry: () -> Unit) {
    ConstraintLayout(
        modifier = Modifier
            .padding()
            .fillMaxSize()
    ) {
        // The text column is tied above the retry button, and the button is tied to the bottom of
        // the parent, so the message sits just above the dock.
        val (centerText, retryButton) = createRefs()

        // Center text
        Column(
            modifier = Modifier.constrainAs(centerText) {
                bottom.linkTo(retryButton.top)
            },
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            PelneTroIcon(
                modifier = Modifier.size(MainTheme.dimens.spacing64),
                icon = Icons.EXCLAMATION_CIRCLE,
                iconColor = MainTheme.colors.error
            )
            // One string serves as both the visible text and its accessibility description.
            val a11yString = stringResource(R.string.settings_choose_user_alarm_security_area_error)
            PelneTroParagraphMediumText(
                modifier = Modifier
                    .semantics { contentDescription = a11yString }
                    .padding(horizontal = MainTheme.dimens.spacing16)
                    .padding(top = MainTheme.dimens.spacing96),
                text = a11yString,
                textAlign = TextAlign.Center,
            )
        }

        PelneTroButtonDock(
            modifier = Modifier.constrainAs(retryButton) {
                bottom.linkTo(parent.bottom)
            },
            button = ErrorRetryButton(onRetry)
        )
    }
}

@Composable
fun SecurityAreaList(
    modifier: Modifier,
    selectedSecurityArea: SecurityArea?,
    areaList: List<SecurityArea>,
    onSelectArea: (SecurityArea?) -> Unit,
) {
    // The initial value is read only on first composition, so a later different `selectedSecurityArea` argument
    // does not reset the selection here. Holding it locally lets a tap re-highlight the row at
    // once.
    val selectedArea = remember { mutableStateOf(selectedSecurityArea) }
    ConstraintLayout(
        modifier = modifier.fillMaxSize()
    ) {
        // The title is anchored to the top of the parent, and the lazy list starts under the
        // title's bottom edge.
        val (textTitle, rows) = createRefs()

        PelneTroParagraphMediumText(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = MainTheme.dimens.spacing28, bottom = MainTheme.dimens.spacing20)
                .padding(horizontal = MainTheme.dimens.spacing16)
                .constrainAs(textTitle) { top.linkTo(parent.top) },
            text = stringResource(id = R.string.user_alarm_security_area_header),
        )

        LazyColumn(
            modifier = Modifier.constrainAs(rows) {
                top.linkTo(textTitle.bottom)
            },
            content = SecurityAreaListContent(areaList, onSelectArea, selectedArea),
        )
    }
}

/**
 * Returns the body of a LazyColumn instead of drawing rows itself, so the caller passes it as the
 * content parameter.
 */
fun SecurityAreaListContent(
    list: List<SecurityArea>,
    onSelectArea: (SecurityArea?) -> Unit,
    selectedSecurityAreaState: MutableState<SecurityArea?>
): LazyListScope.() -> Unit {

    fun LazyListScope.populateList() {
        // Rows are built by index, so item is a position in list rather than an area. With three
        // areas this yields three area rows plus the trailing none row, four in all. An empty list
        // yields only the none row.
        items(
            count = list.size,
        ) { item ->
            val area = list[item]
            // A null name shows as an empty title.
            val areaName = area.name ?: ""
            // A null hub firmware id falls back to AREA_1, so such a row shows AREA_1's area name
            // as its description.
            val areaId = area.hubFirmwareAreaId ?: AreaId.AREA_1
            // Tapping the row and toggling the radio both select this area.
            val select = SecurityAreaCheckedAction(
                area,
                onSelectArea,
                selectedSecurityAreaState
            )
            // A row is highlighted when its area equals the held state by equals, so two equal
            // areas in the list would both show as selected.
            PelneTroRadioItem(
                modifier = Modifier
                    .clickable(
                        onClick = { select(true) }
                    ),
                title = areaName,
                description = areaId.areaName,
                isSelected = area == selectedSecurityAreaState.value,
                onSelected = select
            )
        }
        // Trailing entry for not using any security area
        item {
            // A null selection, including the initial one, highlights this row. Selecting it
            // clears the local state first, so the highlight moves at once, and then reports null
            // to the caller.
            PelneTroRadioItem(
                title = stringResource(R.string.sh_security_area_none),
                description = stringResource(R.string.i_dont_use_areas),
                isSelected = selectedSecurityAreaState.value == null,
                onSelect = {
                    selectedSecurityAreaState.value = null
                    onSelectArea(null)
                },
            )
        }
    }

    // Defers population until LazyColumn calls the lambda with its own scope.
    return { populateList() }
}

/** The area [selected] holds, read when a row reports the choice. */
fun getSelectedArea(selected: MutableState<SecurityArea?>): SecurityArea? = selected.value

/**
 * Writing the state recomposes every row that reads it, which moves the radio highlight.
 */
fun setSelectedArea(selected: MutableState<SecurityArea?>, area: SecurityArea?) {
    selected.value = area
}
