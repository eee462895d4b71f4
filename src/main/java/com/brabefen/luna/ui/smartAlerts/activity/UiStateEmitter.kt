/*
 * Applies each UiState from SmartAlertViewModel to the views of SmartAlertsActivity, first the end
 * banner and then the alert list. The banner step takes bannerState and picks the message and
 * whether learn more is shown. The list step refills the activity's smartAlerts list, switches
 * between the empty text and the recycler, and sets the add button and refresh spinner. Both steps
 * run on every emission, so each state rewrites these views.
 */
package com.brabefen.luna.ui.smartAlerts.activity

import android.view.View
import com.brabefen.luna.R
import com.brabefen.luna.ui.smartAlerts.viewmodel.SmartAlertViewModel.BannerState
import com.brabefen.luna.ui.smartAlerts.viewmodel.SmartAlertViewModel.SmartAlertsState
import com.brabefen.luna.ui.smartAlerts.viewmodel.SmartAlertViewModel.UiState
import kotlinx.coroutines.flow.FlowCollector

class UiStateEmitter(private val activity: SmartAlertsActivity) : FlowCollector<UiState> {

    override suspend fun emit(value: UiState) { handleUiState(value) }

    private suspend fun handleUiState(state: UiState) {
        when (state.bannerState) {
            BannerState.NoRemoteConnect -> {
                activity.showEndBanner()
                activity.binding.bannerText.setText(R.string.end_banner_get_premium_support)
                activity.binding.learnMore.visibility = View.VISIBLE
            }

            // The offline and no internet banners hide learn more, while the no remote connect
            // banner shows it.
            BannerState.RemoteConnectOffline -> {
                activity.showEndBanner()
                activity.binding.bannerText.text = activity.getString(R.string.end_banner_offline)
                activity.binding.learnMore.visibility = View.GONE
            }

            BannerState.NoInternetConnection -> {
                activity.showEndBanner()
                activity.binding.bannerText.text =
                    activity.getString(R.string.end_banner_no_internet_connection)
                activity.binding.learnMore.visibility = View.GONE
            }

            // These states hide the banner without animation and show learn more again.
            BannerState.Idle, BannerState.RemoteConnectOnline -> {
                activity.binding.endBanner.visibility = View.GONE
                activity.binding.learnMore.visibility = View.VISIBLE
            }
        }

        when(val smartAlertsState = state.smartAlerts) {
            is SmartAlertsState.Success -> {
                // The list is cleared before the empty check, so an empty result also drops the
                // old rows.
                activity.smartAlerts.clear()
                if (smartAlertsState.smartAlerts.isEmpty()) {
                    activity.binding.emptyView.visibility = View.VISIBLE
                    activity.binding.alertRecyclerView.visibility = View.GONE
                } else {
                    activity.smartAlerts.addAll(smartAlertsState.smartAlerts)
                    activity.adapter.notifyDataSetChanged()
                    activity.binding.emptyView.visibility = View.GONE
                    activity.binding.alertRecyclerView.visibility = View.VISIBLE
                }
                // Restores the helper text that Failed replaces with the error message.
                activity.binding.emptyView.setText(R.string.schedule_events_helper_text)
                // Turns adding back on after Failed has turned it off.
                activity.binding.addSmartAlerts.isEnabled = true
                activity.binding.smartAlertSwipeRefreshLayout.isRefreshing = false
            }
            SmartAlertsState.Failed -> {
                activity.binding.smartAlertSwipeRefreshLayout.isRefreshing = false
                activity.binding.emptyView.setText(R.string.error_something_went_wrong)
                activity.binding.emptyView.visibility = View.VISIBLE
                activity.binding.alertRecyclerView.visibility = View.GONE
                activity.binding.addSmartAlerts.isEnabled = false
            }
            // Loading leaves every view as it was, including a running spinner.
            SmartAlertsState.Loading -> {}
            SmartAlertsState.Idle -> activity.binding.smartAlertSwipeRefreshLayout.isRefreshing =
                false
        }
    }

}
