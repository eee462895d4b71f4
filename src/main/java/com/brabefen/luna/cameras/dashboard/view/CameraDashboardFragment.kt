/*
 * Shows the camera dashboard for one house, whose id comes from the fragment arguments, as a
 * Compose navigation host with a home route and a reorder route. onCreate asks the view model to
 * load that house's cameras. While the view is resumed, a coroutine connects to KVS, refreshes the
 * cameras without the refresh icon and logs each camera update from the pubnub flow. onPause then
 * passes false to ensureKvsConnect. Both routes render only the cameras of a Success dashboard
 * state, and a stored preference decides whether the reordering tooltip appears.
 */
package com.brabefen.luna.cameras.dashboard.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.cameras.dashboard.viewmodel.CameraDashboardViewModel
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * The Hilt entry point annotation lets this fragment take part in Hilt injection, which the view
 * model delegate below relies on.
 */
@AndroidEntryPoint
class CameraDashboardFragment : Fragment() {

    val viewModel: CameraDashboardViewModel by viewModels()

    /**
     * The id is read lazily, on its first use in onCreate, because the arguments bundle is not
     * attached while the fragment is being constructed.
     */
    private val houseId: String by lazy { readHouseId(this) }

    companion object {
        val logger = LoggerFactory.getLogger(CameraDashboardFragment::class.java)
        /**
         * The id is stored in the arguments bundle rather than a field, so the framework restores
         * it when it recreates the fragment.
         */
        fun newInstance(houseId: String) =
            CameraDashboardFragment().apply {
                arguments = bundleOf(Pair(BUNDLE_HOUSE_ID, houseId))
            }

        private const val BUNDLE_HOUSE_ID = "dashboardfragment.houseId"
        /**
         * requireArguments throws when no bundle was set, and a missing key yields null, which
         * error turns into an IllegalStateException.
         */
        private fun readHouseId(fragment: CameraDashboardFragment) =
            fragment.requireArguments().getString(BUNDLE_HOUSE_ID)
                ?: error("Attempt to launch CameraDashboardFragment without a houseId")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.loadCamerasForHouse(requireContext(), houseId, true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // launch repeating lifecycle collector to get updated camera states
        viewLifecycleOwner.lifecycleScope.launch {
            // The block starts each time the view reaches RESUMED and is cancelled when it falls
            // below that state. The final collect suspends until then, so the two calls before it
            // run once per resume.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {

                // ensure connected to KVS
                viewModel.ensureKvsConnect(true)

                // update the house cameras
                viewModel.updateHouseCameras(showRefreshIcon = false)

                // listen to the pubnub flow and log each updated camera
                viewModel
                    .listenForPubnubCameraUpdates()
                    .collect(DoorbellUpdateLogger)
            }
        }

        // The ComposeView is the fragment's whole view hierarchy, and the navigation state lives
        // inside its composition.
        return ComposeView(requireContext()).apply {
            setContent {
                val navController = rememberNavController()
                NavHost(navController = navController, startDestination = "dashboard.routes.home") {
                    defaultTransitionComposable(route = "dashboard.routes.home") {
                        // Any state other than Success, or a Success with no list, leaves this
                        // null.
                        val viewState = (viewModel.cameraDashboardViewState.collectAsState().value as? CameraDashboardViewModel.CameraDashboardViewState.Success)?.cameras
                        // Shown only for more than one camera, with null counted as 0. remember
                        // recomputes this when the count crosses one, so cameras arriving after the
                        // first composition can turn it on.
                        var shouldShowTips by remember((viewState?.size ?: 0) > 1) { mutableStateOf(Prefs.showCameraReorderingTipsDashboard() && viewState?.size ?: 0 > 1) }

                        // Dismissing the tooltip writes false to the preference so it stays hidden
                        // later, and clears the local state so it hides at once.
                        DashboardHomeScreen(
                            viewModel = viewModel,
                            onReorderCameras = {
                                navController.navigate("dashboard.routes.reorder")
                            },
                            showTooltip = shouldShowTips,
                            onDismissTooltip = {
                                Prefs.setShowCameraReorderingTipsDashboard(false)
                                shouldShowTips = false
                            }
                        )
                    }

                    defaultTransitionComposable(route = "dashboard.routes.reorder") {
                        val viewState = (viewModel.cameraDashboardViewState.collectAsState().value as? CameraDashboardViewModel.CameraDashboardViewState.Success)?.cameras
                        // Until the state is Success, this route draws nothing.
                        viewState?.let { cameras ->
                            var shouldShowTips by remember { mutableStateOf(Prefs.showCameraReorderingTipsDashboard()) }
                            CameraDashboardReorderScreen(
                                cameras = cameras,
                                navController = navController,
                                showTooltip = shouldShowTips,
                                onDismissTooltip = {
                                    Prefs.setShowCameraReorderingTipsContent(false)
                                    shouldShowTips = false
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * This undoes the true passed on each resume, so the KVS call is balanced across pause and
     * resume.
     */
    override fun onPause() {
        super.onPause()
        viewModel.ensureKvsConnect(false)
    }
}
