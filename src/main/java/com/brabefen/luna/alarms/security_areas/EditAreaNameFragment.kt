/*
 * Hosts EditAreaNameScreen in a ComposeView. activityViewModels gives this fragment the
 * SecurityAreasViewModel instance scoped to its activity, so the area selected there is the one
 * being renamed. Both the leave-after-save callback and the back callback pop the navigation back
 * stack.
 */
package com.brabefen.luna.alarms.security_areas

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import dagger.hilt.android.AndroidEntryPoint

/** Renames the selected security area; back, or a saved name, returns to the area's settings. */
@AndroidEntryPoint
class EditAreaNameFragment : Fragment() {

    private val viewModel: SecurityAreasViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The status bar color is read once, when the view is created, and passed to the screen
        // for its banners.
        val color = requireActivity().window.statusBarColor
        return ComposeView(requireContext()).apply {
            setContent {
                EditAreaNameScreen(
                    model = viewModel,
                    color = color,
                    initialName = viewModel.selectedSecurityArea.name,
                    onConfirmLeave = ::navigateBack,
                    onBack = ::navigateBack
                )
            }
        }
    }

    private fun navigateBack() {
        findNavController().popBackStack()
    }
}
