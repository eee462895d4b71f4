/*
 * Renders the status dashboard by choosing among a full-screen error, a centred loading spinner,
 * or a scrollable column holding an issues section and a favourites section. The choice depends on
 * the two fetch statuses in fetchStatus (issues and favourites) and on isDataReady. When only one
 * source fails, its error appears inside that source's section while the other section still
 * renders. The issues section is shown only when the view model reports an owner.
 */
package com.brabefen.luna.ui.common.dashboard

import android.annotation.SuppressLint
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.ui.common.dashboard.data.Favorite
import com.brabefen.luna.ui.main.house.HouseViewModel
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.composables.PelneTroVerticalSpacer16

@SuppressLint("UnusedMaterialScaffoldPaddingParameter")
@Composable
fun DashboardScreen(
    statusDashboardViewModel: StatusDashboardViewModel,
    deviceIssues: Map<AAEDevice, List<StatusDashboardIssue>>,
    navigateToAddFavorites: () -> Unit,
    houseViewModel: HouseViewModel,
    alarmHub: AlarmHub?,
    fetchStatus: StatusDashboardViewModel.DashboardFetchStatus,
    isFavoritesEnabled: Boolean,
    isDataReady: Boolean,
    isCustomizing: Boolean,
    favorites: List<Favorite>,
    favoritesCardData: FavoritesCardData,
) {
    // The full-screen error appears only when both fetches are Error, or whenever isDataReady is
    // false, whatever the statuses are. The parameters are remember keys, so the derived value is
    // rebuilt when they change, because derivedStateOf does not observe plain parameters.
    val isErrorState by remember(fetchStatus, isDataReady) {
        derivedStateOf {
            (fetchStatus.issues == StatusDashboardViewModel.DashboardFetchStatus.Status.Error &&
                    fetchStatus.favorites == StatusDashboardViewModel.DashboardFetchStatus.Status.Error)
                    || !isDataReady
        }
    }
    // The spinner appears only when both fetches are Loading. For example, issues Loading with
    // favourites loaded goes to the column instead.
    val isLoadingState by remember(fetchStatus) {
        derivedStateOf {
            fetchStatus.issues == StatusDashboardViewModel.DashboardFetchStatus.Status.Loading &&
                    fetchStatus.favorites == StatusDashboardViewModel.DashboardFetchStatus.Status.Loading
        }
    }

    // The error check runs first, so data that is not ready shows the error even while both
    // fetches are still loading.
    if (isErrorState) {
        ErrorStateScreen(errorText = "alarm_status_dashboard_general_error")
    } else if (isLoadingState) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            PelneTroProgressSpinner(text = stringResource(id = R.string.loading))
        }
    } else {
        // The column scrolls vertically so the issue list and the favourites can be taller than
        // the screen.
        Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Non-owners see only the favourites section.
            if (statusDashboardViewModel.isOwner()) {
                if (fetchStatus.issues == StatusDashboardViewModel.DashboardFetchStatus.Status.Error) {
                    ErrorStateScreen(errorText = "error_fetching_issues_list")
                    PelneTroVerticalSpacer16()
                } else if (deviceIssues.values.any { it.isNotEmpty() }) {
                    StatusDashboardIssueList(deviceIssues)
                    PelneTroVerticalSpacer16()
                }
            }
            // This check is independent of the issues branch. For example, issues Error with
            // favourites loaded shows the issues error followed by the favourites.
            if (fetchStatus.favorites == StatusDashboardViewModel.DashboardFetchStatus.Status.Error) {
                ErrorStateScreen(errorText = "error_fetching_favourites_list")
            } else {
                // The leading modifier parameter is left at its default
                StatusDashboardFavourites(
                    statusDashboardViewModel = statusDashboardViewModel,
                    houseViewModel = houseViewModel,
                    navigateToAddFavorites = navigateToAddFavorites,
                    alarmHub = alarmHub,
                    isFavoritesEnabled = isFavoritesEnabled,
                    isCustomizing = isCustomizing,
                    favorites = favorites,
                    favoritesCardData = favoritesCardData,
                )
            }
        }
    }
}
