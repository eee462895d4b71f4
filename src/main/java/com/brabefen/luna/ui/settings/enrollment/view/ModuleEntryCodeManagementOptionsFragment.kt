package com.brabefen.luna.ui.settings.enrollment.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.navArgs
import com.brabefen.luna.ui.settings.enrollment.model.EntryCodeManagementTypeOptions
import com.brabefen.luna.ui.settings.enrollment.model.ModuleConfigViewState
import com.brabefen.luna.ui.settings.enrollment.viewmodel.EnrollmentBaseViewModel
import com.brabefen.luna.ui.settings.enrollment.viewmodel.EntryCodeManagementOptionsViewModel
import com.brabefen.luna.ui.settings.enrollment.viewmodel.EntryCodeManagementOptionsViewModelFactory
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class ModuleEntryCodeManagementOptionsFragment : Hilt_ModuleEntryCodeManagementOptionsFragment() {

    companion object {
        val LOG: Logger =
            LoggerFactory.getLogger(ModuleEntryCodeManagementOptionsFragment::class.java.simpleName)
    }

    /**
     * Scoped to the activity, so this view model and its state are shared with the other
     * enrollment screens in the same activity.
     */
    private val enrollmentViewModel: EnrollmentBaseViewModel by activityViewModels()
    private val args: ModuleEntryCodeManagementOptionsFragmentArgs by navArgs()

    /**
     * The view model is built through its Hilt factory so it can take the navigation argument.
     * Because the extras producer runs lazily, args is read only once the fragment's arguments
     * exist.
     */
    private val entryCodeViewModel: EntryCodeManagementOptionsViewModel by viewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<EntryCodeManagementOptionsViewModelFactory> {
                // The navigation argument must be the EntryCodeManagementOptions state; any other
                // subtype throws ClassCastException the first time entryCodeViewModel is read,
                // which here is while the Compose content is being set up.
                it.create(
                    args.moduleSettingsFragmentArgument as ModuleConfigViewState.EntryCodeManagementOptions
                )
            }
        }
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val context = requireContext()
        return ComposeView(context).apply {
            setContent {
                MainTheme {
                    // The Scaffold's padding is applied to the Box so the screen content is inset
                    // by that padding.
                    Scaffold { paddingValues ->
                        Box(
                            modifier = Modifier.padding(paddingValues)
                        ) {
                            // Both callbacks log the event before handing it to
                            // entryCodeViewModel.
                            ModuleEntryCodeManagementScreen(
                                viewModel = entryCodeViewModel,
                                enrollmentViewModel,
                                ::onOptionSelected,
                                ::onInitiateEntryCodeManagementChange
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the user's confirmation to save the selected entry code management option.
     */
    fun onInitiateEntryCodeManagementChange() {
        LOG.debug("Module Enrollment Step: Entry Code Management, User initiated save")
        entryCodeViewModel.processUserConfirmation()
    }

    fun onOptionSelected(option: EntryCodeManagementTypeOptions) {
        LOG.debug("Module Enrollment Step: Entry Code Management, User selected $option")
        entryCodeViewModel.processItemClick(option)
    }
}
