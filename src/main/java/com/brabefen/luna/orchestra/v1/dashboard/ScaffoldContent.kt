/*
 * Decides what the access list screen shows from two view model flows, checking enrollment first
 * and then the list itself. AccessRequestContent checks enrollment once and shows an error with an
 * enrollment retry when that check fails. It starts enrollment when the user is not enrolled, and
 * otherwise passes its remembered loading, count and grouped-list states to ScaffoldContent.
 * ScaffoldContent copies each list result into those states, then shows the load error, the empty
 * message or the sectioned list, and draws the pull-to-refresh spinner from the loading flag.
 */
package com.brabefen.luna.orchestra.v1.dashboard

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Scaffold
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.PullRefreshState
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brabefen.luna.orchestra.util.model.intf.AccessRequest
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sections.AccessSection

/**
 * Checks the enrollment and shows the access list once the user is enrolled.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun AccessRequestContent(
    activity: AccessRequestListActivity,
    scope: CoroutineScope,
    enrolledState: State<ViewModelResult<Boolean>>
) {
    // Collected from the start, before enrollment is known, so a list loaded in the meantime is
    // already available once ScaffoldContent appears.
    val accessListState = activity.viewModel.accessListState.collectAsState()
    // These states are remembered so they survive recomposition; ScaffoldContent writes them and
    // reads them back. The count starts at 0, so the empty message shows until the first
    // successful load.
    val isLoadingState = remember { mutableStateOf(false) }
    val itemCountState = remember { mutableStateOf(0) }
    val accessListToDisplayState = remember {
        mutableStateOf<Map<AccessSection, List<AccessRequest>>>(emptyMap())
    }
    // The refreshing flag follows isLoadingState, and each pull launches refreshAccessList in the
    // composition scope.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isLoadingState.value,
        onRefresh = { scope.launch { activity.refreshAccessList() } }
    )

    // The Unit key makes this run once when the content enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        activity.viewModel.checkEnrollment()
    }

    // While the check is processing nothing is drawn.
    when (val enrolledResult = enrolledState.value) {
        is ViewModelResult.Failure -> activity.EnrollError { activity.startEnrollment() }
        is ViewModelResult.Processing -> Unit
        is ViewModelResult.Success -> {
            if (enrolledResult.value) {
                ScaffoldContent(
                    activity,
                    pullRefreshState,
                    scope,
                    accessListState,
                    isLoadingState,
                    itemCountState,
                    accessListToDisplayState
                )
            } else {
                // Wrapped in LaunchedEffect so enrollment starts once while this branch stays
                // composed, instead of once per recomposition.
                LaunchedEffect(Unit) {
                    activity.startEnrollment()
                }
            }
        }
    }
}

/**
 * Main content for the Access Request List. Composable for use within [AccessRequestContent].
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun ScaffoldContent(
    activity: AccessRequestListActivity,
    pullRefreshState: PullRefreshState,
    scope: CoroutineScope,
    accessListState: State<ViewModelResult<List<AccessRequest>>>,
    isLoadingState: MutableState<Boolean>,
    itemCountState: MutableState<Int>,
    accessListToDisplayState: MutableState<Map<AccessSection, List<AccessRequest>>>
) {
    // The pull-refresh modifier sits on the Box holding both the list and the empty message, so
    // pulling works even on an empty screen.
    Scaffold(
        topBar = {
            TopBarContent(activity)
        },
        content = { paddingValues ->
            Box(
                modifier = Modifier
                    .padding(paddingValues)
                    .fillMaxSize()
                    .pullRefresh(pullRefreshState),
                contentAlignment = Alignment.TopStart
            ) {
                // handle all states of result
                when (val accessListResult = accessListState.value) {
                    is ViewModelResult.Failure -> {
                        // Loading is cleared so the spinner stops, and the error's retry reloads
                        // through refreshAccessList.
                        isLoadingState.value = false
                        activity.LoadError { scope.launch { activity.refreshAccessList() } }
                    }
                    is ViewModelResult.Processing -> isLoadingState.value = true
                    is ViewModelResult.Success -> {
                        // set value of item count for handling state of empty list
                        itemCountState.value = accessListResult.value.size
                        // set value of access list to display
                        accessListToDisplayState.value =
                            groupByStatus(accessListResult.value)
                        // The count comes from the flat list, so three requests give a count of 3
                        // whatever sections they fall in; loading is cleared only after the
                        // grouped map is stored.
                        isLoadingState.value = false
                    }
                }

                // handle if state is an empty list
                if (itemCountState.value == 0) {
                    // The view model supplies the resource id of the empty message.
                    PelneTroLabelMediumText(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(16.dp),
                        text = stringResource(id = activity.viewModel.getEmptyListMessage()),
                        textAlign = TextAlign.Center
                    )
                } else {

                    // state is a successful list so set new list to display
                    AccessRequestList(
                        accessRequests = accessListToDisplayState.value,
                        onItemPress = { activity.openRequestDetail(it) }
                    )
                }

                // displays spinner of progress for pull refresh indicator
                PullRefreshIndicator(
                    refreshing = isLoadingState.value,
                    state = pullRefreshState,
                    modifier = Modifier.align(Alignment.TopCenter)
                )
            }

        }
    )
}

@Composable
private fun TopBarContent(activity: AccessRequestListActivity) {
    // The hamburger icon toggles the navigation drawer that AbstractNavigationActivity provides.
    PelneTroTopBar(
        title = stringResource(id = com.pelnetro.design.R.string.ihs_current_mpi_access_title),
        navIcon = Icons.HAMBURGER.resId,
        onLeftIconClicked = { activity.toggleDrawer() }
    )
}
