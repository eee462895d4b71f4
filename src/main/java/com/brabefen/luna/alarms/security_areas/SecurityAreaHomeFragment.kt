/*
 * Loads the hub's security areas for the alarm id in the navigation arguments and shows them in
 * SecurityAreasScreen, routing its callbacks to navigation. The list comes from
 * viewModel.securityAreasViewState. Any state other than Success, such as loading or failure, is
 * shown as an empty list. Clicking an area stores it as selectedSecurityArea in the
 * activity-scoped view model before navigating to settings, and the later pages read it from
 * there.
 */
package com.brabefen.luna.alarms.security_areas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint

/** The security areas of the alarm [SecurityAreaHomeFragmentArgs.alarmId]: opens an area's settings, or creates one. */
@AndroidEntryPoint
class SecurityAreaHomeFragment : Fragment() {

    private val viewModel: SecurityAreasViewModel by activityViewModels()

    private val args: SecurityAreaHomeFragmentArgs by navArgs()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // Read once when the view is created and passed as a packed ARGB Int. A later change to
        // the status bar colour is not picked up by this screen.
        val bannerColor = requireActivity().window.statusBarColor
        return ComposeView(requireContext()).apply {
            setContent {
                val areasResult by viewModel.securityAreasViewState.collectAsState()
                // Keyed on Unit, so the load runs once each time this composition starts, not on
                // every state change. Navigation rebuilds the view when the page returns from the
                // back stack, so the list reloads then.
                LaunchedEffect(Unit) {
                    viewModel.getAlarmHubSecurityAreas(args.alarmId, true)
                }
                // The safe cast falls back to an empty list. With no areas, SecurityAreasScreen
                // shows no rows and leaves the create button enabled.
                val securityAreas = (areasResult as? ViewModelResult.Success)?.value ?: emptyList()
                SecurityAreasScreen(
                    securityAreas = securityAreas,
                    isFlagged = false,
                    canCreateArea = true,
                    isActive = false,
                    bannerColor = bannerColor,
                    onCreateSecurityAreaClicked = ::onCreateSecurityAreaClicked,
                    onLearnMoreClicked = ::onLearnMoreClicked,
                    onSecurityAreaClicked = ::onSecurityAreaClicked,
                    onDismissBanner = {},
                    onNavigateBack = ::goBack
                )
            }
        }
    }

    private fun onSecurityAreaClicked(securityArea: SecurityArea) {
        // Must run before navigate, because the settings and sensor pages read
        // selectedSecurityArea without a null check.
        viewModel.selectedSecurityArea = securityArea
        findNavController().navigate(SecurityAreaHomeFragmentDirections.actionSecurityAreaSettings())
    }

    private fun onCreateSecurityAreaClicked() {
        findNavController().navigate(SecurityAreaHomeFragmentDirections.actionNameSecurityArea())
    }

    private fun onLearnMoreClicked() {
        // true tells the introduction page to show its create button.
        findNavController().navigate(SecurityAreaHomeFragmentDirections.actionSecurityAreasIntro(true))
    }

    private fun goBack() {
        requireActivity().onBackPressedDispatcher.onBackPressed()
    }
}
