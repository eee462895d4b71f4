/*
 * Lists the rows from the enrollment view model's moduleSettings in a vertical RecyclerView, and
 * this fragment receives the adapter's row clicks. Only a click on the entry code management row
 * moves the flow on, to the EntryCodeManagementOptions step for this lock. The step's image is
 * turned off.
 */
package com.brabefen.luna.ui.settings.enrollment.view

import android.view.View
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import com.brabefen.luna.ui.settings.enrollment.adapter.ModuleSettingsRecyclerViewAdapter
import com.brabefen.luna.ui.settings.enrollment.model.ModuleConfigViewState
import com.brabefen.luna.ui.settings.enrollment.model.ModuleSettingsAdapterModel
import com.brabefen.luna.ui.settings.enrollment.model.SettingTitle
import dagger.hilt.android.AndroidEntryPoint

/** The module's settings: whether it is enrolled, and the way to choose who manages the entry codes. */
@AndroidEntryPoint
class ModuleSettingsFragment : ModuleEnrollmentStepFragment(), ModuleSettingsRecyclerViewAdapter.ModuleSettingsItemClicked {

    private val args: ModuleSettingsFragmentArgs by navArgs()
    override val state get() = args.moduleSettingsFragmentArgument
    override val showsImage = false

    override fun showStep() {
        binding.moduleStepList.visibility = View.VISIBLE
        binding.moduleStepList.layoutManager = LinearLayoutManager(requireContext())
        // The rows are a list taken in this call, so a later change to the lock's module serial
        // number shows only when showStep runs again.
        binding.moduleStepList.adapter = ModuleSettingsRecyclerViewAdapter(enrollmentViewModel.moduleSettings(), this)
    }

    override fun onModuleSettingItemClicked(item: ModuleSettingsAdapterModel) {
        // A click on any other row, such as the module's enrollment row, does nothing.
        if (item.leftText == SettingTitle.ENTRY_CODE_MANAGEMENT) {
            enrollmentViewModel.processEvent(ModuleConfigViewState.EntryCodeManagementOptions(state.lockId))
        }
    }
}
