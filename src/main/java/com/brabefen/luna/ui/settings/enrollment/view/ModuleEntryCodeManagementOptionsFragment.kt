/*
 * Shows the module-enrollment step where the user picks how entry codes are managed, built with
 * Compose inside a fragment. The fragment builds a screen-scoped view model from a navigation
 * argument and shares an activity-scoped enrollment view model with the other steps. The screen
 * observes the screen view model's state: a spinner while processing, an option list and save
 * button on success, and nothing on failure. Row taps and the confirmed save go through fragment
 * methods into the screen view model. When its state becomes save-complete or fetch-failed, the
 * screen hands that state's module config to the enrollment view model.
 */
package com.brabefen.luna.ui.settings.enrollment.view

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.R
import com.brabefen.luna.ui.settings.enrollment.design.ModuleEnrollmentButtonText
import com.brabefen.luna.ui.settings.enrollment.design.ModuleEnrollmentParagraph
import com.brabefen.luna.ui.settings.enrollment.design.ModuleEnrollmentText
import com.brabefen.luna.ui.settings.enrollment.model.EntryCodeManagementType
import com.brabefen.luna.ui.settings.enrollment.model.EntryCodeManagementTypeOptions
import com.brabefen.luna.ui.settings.enrollment.model.ModuleConfigViewState
import com.brabefen.luna.ui.settings.enrollment.viewmodel.EnrollmentBaseViewModel
import com.brabefen.luna.ui.settings.enrollment.viewmodel.EntryCodeManagementOptionsViewModel
import com.brabefen.luna.ui.settings.enrollment.viewmodel.EntryCodeManagementOptionsViewModelFactory
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import kotlin.reflect.KFunction1
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Hilt injection is required here so the assisted factory used in the view model's extras can be
 * resolved.
 */
@AndroidEntryPoint
class ModuleEntryCodeManagementOptionsFragment : Fragment() {

    companion object {
        /**
         * The logger is named after the class's simple name, so log output carries the bare class
         * name rather than the package path.
         */
        val LOG: Logger =
            LoggerFactory.getLogger(ModuleEntryCodeManagementOptionsFragment::class.java.simpleName)
    }

    /**
     * This view model is scoped to the host activity, so it outlives this fragment and is how the
     * step reports its outcome to the rest of enrollment.
     */
    private val enrollmentViewModel: EnrollmentBaseViewModel by activityViewModels()
    private val args: ModuleEntryCodeManagementOptionsFragmentArgs by navArgs()

    /**
     * The view model is created lazily on first access, which happens inside composition. Hilt's
     * creation callback passes the navigation argument into the assisted factory, so the view
     * model receives its starting config at construction.
     */
    private val entryCodeViewModel: EntryCodeManagementOptionsViewModel by viewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<EntryCodeManagementOptionsViewModelFactory> {
                // The navigation argument must be the EntryCodeManagementOptions subtype of
                // ModuleConfigViewState. Any other subtype makes this cast throw when the view
                // model is first created.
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
        // The returned view is a ComposeView, so the whole screen is composed here and the
        // fragment has no XML layout.
        return ComposeView(context).apply {
            setContent {
                MainTheme {
                    // The scaffold's inner padding goes on the wrapping box, so the screen content
                    // stays clear of any scaffold slots.
                    Scaffold { paddingValues ->
                        Box(
                            modifier = Modifier.padding(paddingValues)
                        ) {
                            // The two callbacks are bound references to this fragment's methods,
                            // so UI events reach the view model only through the fragment's
                            // logging wrappers.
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

    /**
     * This is called from a list row tap. The view model decides what selecting an option does to
     * the list and to the save button's enabled flag.
     */
    fun onOptionSelected(option: EntryCodeManagementTypeOptions) {
        LOG.debug("Module Enrollment Step: Entry Code Management, User selected $option")
        entryCodeViewModel.processItemClick(option)
    }
}

/**
 * The spinner is centred both ways by filling all available space with a centred column.
 */
@Composable
fun LoadingView() {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator()
    }
}

@Composable
fun ModuleEntryCodeManagementScreen(
    viewModel: EntryCodeManagementOptionsViewModel,
    parentViewModel: EnrollmentBaseViewModel,
    onOptionSelected: KFunction1<EntryCodeManagementTypeOptions, Unit>,
    onEntryCodeMangerChangeInitiated: () -> Unit
) {
    // Before the LiveData has a value, the observed state holds null, which falls into the empty
    // null branch below.
    val state = viewModel.viewState.observeAsState()
    // Each result kind maps to one view. For Failure and null, nothing is drawn at all.
    when (val result = state.getViewResult()) {
        is ViewModelResult.Processing -> {
            LoadingView()
        }
        is ViewModelResult.Success -> {
            SuccessView(result.value, parentViewModel, onOptionSelected, onEntryCodeMangerChangeInitiated)
        }
        is ViewModelResult.Failure -> {
            // do nothing
        }
        null -> {}
    }
}

/**
 * Pressing the button never saves directly; it only raises the flag that shows the confirmation
 * dialog. The flag is owned by the caller, so its value survives recomposition of this button.
 */
@Composable
fun SaveButton(
    enabled: Boolean,
    state: MutableState<Boolean>,
    currentActive: EntryCodeManagementTypeOptions,
    onEntryCodeMangerChangeInitiated: () -> Unit
) {
    Button(
        onClick = {
            state.value = true
        },
        enabled = enabled,
        shape = MaterialTheme.shapes.large,
        colors = ButtonDefaults.buttonColors(
            backgroundColor = Color(0xFF00A2B8),
            contentColor = Color(0xFFFFFFFF),
            disabledBackgroundColor = Color(0xFFC8C7C6),
            disabledContentColor = Color(0xFFFFFFFF)
        )
    ) {
        ModuleEnrollmentButtonText(
            text = stringResource(R.string.enrollment_management_option_save_button_aa).uppercase(),
            modifier = Modifier
                .padding(MainTheme.dimens.spacing12)
                .fillMaxWidth()
        )
        // This `when` covers every enum constant without an else, so adding a new option will not
        // compile until it is given a dialog message here.
        val managerName = when (currentActive) {
            EntryCodeManagementTypeOptions.YALE -> stringResource(R.string.enrollment_management_yale_header_title_aa)
            EntryCodeManagementTypeOptions.EXTERNALSYSTEM -> stringResource(R.string.enrollment_management_device_header_title_aa)
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The dialog is composed inside the button's content and appears only while the shared
            // flag is true. Proceed runs the save callback and then clears the flag; cancel only
            // clears it.
            if (state.value) {
                PelneTroAlertDialog(
                    dialogTitle = stringResource(id = R.string.enrollment_management_change_alert_title_aa),
                    message = managerName,
                    positiveButtonText = stringResource(id = R.string.proceed),
                    negativeButtonText = stringResource(id = R.string.cancel),
                    onRightClick = {
                        onEntryCodeMangerChangeInitiated()
                        state.value = false
                    }, onLeftClick = {
                        state.value = false
                    }, onDismiss = {
                        state.value = true
                    })
            }
        }
    }
}

/**
 * Turns each success state into either the options layout or a one-time hand-off to the enrollment
 * view model.
 */
@Composable
fun SuccessView(
    viewState: EntryCodeManagementOptionsViewModel.EntryCodeManagementOptionsViewState,
    parentViewModel: EnrollmentBaseViewModel,
    onOptionSelected: KFunction1<EntryCodeManagementTypeOptions, Unit>,
    onEntryCodeMangerChangeInitiated: () -> Unit
) {
    when (viewState) {
        is EntryCodeManagementOptionsViewModel.EntryCodeManagementOptionsViewState.OptionFetched -> {
            ConstraintLayout(modifier = Modifier.fillMaxSize()) {
                val (paragraphRef, listRef, buttonRef) = createRefs()
                // The paragraph is linked to both the parent's top and bottom, so it sits
                // vertically centred. It wraps its height and fills the width between the parent's
                // edges.
                Row(
                    modifier = Modifier.constrainAs(paragraphRef) {
                        top.linkTo(parent.top)
                        start.linkTo(parent.start)
                        end.linkTo(parent.end)
                        bottom.linkTo(parent.bottom)
                        height = Dimension.wrapContent
                        width = Dimension.fillToConstraints
                    },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ModuleEnrollmentParagraph(
                        modifier = Modifier.padding(
                            horizontal = MainTheme.dimens.spacing16
                        ),
                        text = stringResource(id = R.string.module_enroll_method_paragraph_aa)
                    )
                }

                // The list is linked only to the bottom of the paragraph, so it starts right below
                // the centred text.
                EntryCodeManagementTypeList(list = viewState.entryCodeManagementTypes,
                    modifier = Modifier.constrainAs(listRef) {
                        top.linkTo(paragraphRef.bottom)
                    },
                    onOptionSelected = onOptionSelected
                )

                // The button block is anchored only to the parent's bottom edge. The padding is
                // applied before the constraint modifier.
                Column(modifier = Modifier
                    .padding(MainTheme.dimens.spacing48)
                    .constrainAs(buttonRef) {
                        bottom.linkTo(parent.bottom)
                    },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    // The dialog flag is remembered while this branch stays in composition, so it
                    // starts false again whenever the options view is re-entered.
                    val state = remember { mutableStateOf(false) }
                    SaveButton(viewState.saveEnabled, state, viewState.currentActive, onEntryCodeMangerChangeInitiated)
                }
            }
        }
        is EntryCodeManagementOptionsViewModel.EntryCodeManagementOptionsViewState.SaveComplete -> {
            // This runs inside an effect keyed on the view state, so it runs once per new state
            // rather than on every recomposition. Nothing is drawn for this state.
            LaunchedEffect(viewState) {
                parentViewModel.processEvent(viewState.moduleConfigViewState)
            }
        }
        is EntryCodeManagementOptionsViewModel.EntryCodeManagementOptionsViewState.FailureFetchingOptions -> {
            // A failed fetch is handed over in the same once-per-state way, using the failure
            // state's own module config. No UI is drawn for this state.
            LaunchedEffect(viewState) {
                parentViewModel.processEvent(viewState.moduleConfigViewState)
            }
        }
    }
}

/**
 * Draws one divider above the list, then a row per entry, with each row adding its own divider
 * below.
 */
@Composable
fun EntryCodeManagementTypeList(
    modifier: Modifier,
    list: List<EntryCodeManagementType>,
    onOptionSelected: KFunction1<EntryCodeManagementTypeOptions, Unit>
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Divider(color = MainTheme.colors.borderDivider)
        LazyColumn {
            // Only the entry flagged as currently active shows its icon. Every row reports its own
            // option value when tapped.
            items(list) { current ->
                val showIcon = (current.currentActive)
                ItemListWithRightIcon(current.type, current.icon, showIcon, onOptionSelected, current.option)
            }
        }
    }
}

/**
 * One tappable row: the text on the left and, when requested, an icon on the right. A divider is
 * drawn after the row.
 */
@Composable
fun ItemListWithRightIcon(
    text: String,
    rightIconId: Int,
    showRightIcon: Boolean,
    onOptionSelected: KFunction1<EntryCodeManagementTypeOptions, Unit>,
    options: EntryCodeManagementTypeOptions
) {
    // The whole row is the click target, so tapping anywhere on it sends the option to the
    // callback.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clickable {
                onOptionSelected(options)
            },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        ModuleEnrollmentText(text = text, modifier = Modifier.padding(MainTheme.dimens.spacing16))
        // The icon resource is loaded only when shown. Its null content description marks it as
        // decorative to accessibility services.
        if (showRightIcon) {
            val image = painterResource(id = rightIconId)
            Image(
                painter = image,
                contentDescription = null,
                modifier = Modifier.padding(MainTheme.dimens.spacing16)
            )
        }
    }
    // This divider sits outside the row, so it is not clickable and separates this row from the
    // next.
    Divider(color = MainTheme.colors.borderDivider)
}

/**
 * Reads the observed LiveData's current value. It returns null until the first value is emitted.
 */
private fun State<ViewModelResult<EntryCodeManagementOptionsViewModel.EntryCodeManagementOptionsViewState>?>.getViewResult(): ViewModelResult<EntryCodeManagementOptionsViewModel.EntryCodeManagementOptionsViewState>? {
    return this.value
}
