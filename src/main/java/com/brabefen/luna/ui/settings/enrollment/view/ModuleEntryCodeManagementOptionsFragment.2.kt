package com.brabefen.luna.ui.settings.enrollment.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import com.brabefen.luna.R
import com.brabefen.luna.ui.settings.enrollment.design.ModuleEnrollmentButtonText
import com.brabefen.luna.ui.settings.enrollment.design.ModuleEnrollmentParagraph
import com.brabefen.luna.ui.settings.enrollment.design.ModuleEnrollmentText
import com.brabefen.luna.ui.settings.enrollment.model.EntryCodeManagementType
import com.brabefen.luna.ui.settings.enrollment.model.EntryCodeManagementTypeOptions
import com.brabefen.luna.ui.settings.enrollment.viewmodel.EnrollmentBaseViewModel
import com.brabefen.luna.ui.settings.enrollment.viewmodel.EntryCodeManagementOptionsViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.MainTheme
import kotlin.reflect.KFunction1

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
    // The value is null until the LiveData first emits. The null branch and the Failure branch
    // both draw nothing.
    val state = viewModel.viewState.observeAsState()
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

@Composable
fun SaveButton(
    enabled: Boolean,
    state: MutableState<Boolean>,
    currentActive: EntryCodeManagementTypeOptions,
    onEntryCodeMangerChangeInitiated: () -> Unit
) {
    // A click only raises the confirmation flag. The change callback runs only when Proceed is
    // pressed in the dialog.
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
        // This when covers every option with no else, so each new option needs its own header
        // title here. The title becomes the dialog message.
        val managerName = when (currentActive) {
            EntryCodeManagementTypeOptions.YALE -> stringResource(R.string.enrollment_management_yale_header_title_aa)
            EntryCodeManagementTypeOptions.EXTERNALSYSTEM -> stringResource(R.string.enrollment_management_device_header_title_aa)
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            if (state.value) {
                // The dialog is composed inside the button's content, so it shows only while the
                // flag is true. Proceed and Cancel clear the flag, but dismissing sets it back to
                // true, so the dialog stays open until one of the two buttons is pressed.
                PelneTroAlertDialog(
                    dialogTitle = stringResource(id = R.string.enrollment_management_change_alert_title_aa),
                    message = managerName,
                    positiveButtonText = stringResource(id = R.string.proceed),
                    negativeButtonText = stringResource(id = R.string.cancel),
                    positiveButtonCallback = {
                        onEntryCodeMangerChangeInitiated()
                        state.value = false
                    }, negativeButtonCallback = {
                        state.value = false
                    }, onDismiss = {
                        state.value = true
                    })
            }
        }
    }
}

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
                // The paragraph is linked to both the top and bottom of the parent, so it sits
                // vertically centred. The list hangs from the paragraph's bottom, and the button
                // column is pinned to the parent's bottom.
                val (paragraphRef, listRef, buttonRef) = createRefs()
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

                // The list has only a top constraint, so its height follows its content.
                EntryCodeManagementTypeList(list = viewState.entryCodeManagementTypes,
                    modifier = Modifier.constrainAs(listRef) {
                        top.linkTo(paragraphRef.bottom)
                    },
                    function = onOptionSelected
                )

                Column(modifier = Modifier
                    .padding(MainTheme.dimens.spacing48)
                    .constrainAs(buttonRef) {
                        bottom.linkTo(parent.bottom)
                    },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    // The flag is remembered only while the OptionFetched branch is composed. If
                    // the view state switches away and back, it starts again as false.
                    val state = remember { mutableStateOf(false) }
                    SaveButton(viewState.saveEnabled, state, viewState.currentActive, onEntryCodeMangerChangeInitiated)
                }
            }
        }
        is EntryCodeManagementOptionsViewModel.EntryCodeManagementOptionsViewState.SaveComplete -> {
            // This runs directly in composition, not inside an effect, so it repeats on every
            // recomposition while this state is current. Nothing is drawn for this state.
            parentViewModel.processEvent(viewState.moduleConfigViewState)
        }
        is EntryCodeManagementOptionsViewModel.EntryCodeManagementOptionsViewState.FailureFetchingOptions -> {
            parentViewModel.processEvent(viewState.moduleConfigViewState)
        }
    }
}

@Composable
fun EntryCodeManagementTypeList(
    modifier: Modifier,
    list: List<EntryCodeManagementType>,
    function: KFunction1<EntryCodeManagementTypeOptions, Unit>
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // This divider sits above the first row. Each row adds its own divider below, so every row
        // is bordered on both sides.
        Divider(color = MainTheme.colors.borderDivider)
        LazyColumn {
            items(list) { current ->
                val showIcon = (current.currentActive)
                ItemListWithRightIcon(current.type, current.icon, showIcon, function, current.option)
            }
        }
    }
}

@Composable
fun ItemListWithRightIcon(
    text: String,
    rightIconId: Int,
    showRightIcon: Boolean,
    function: KFunction1<EntryCodeManagementTypeOptions, Unit>,
    options: EntryCodeManagementTypeOptions
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clickable {
                // Tapping a row passes its option straight to onOptionSelected. Saving is a
                // separate step behind the Save button.
                function(options)
            },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        ModuleEnrollmentText(text = text, modifier = Modifier.padding(MainTheme.dimens.spacing16))
        if (showRightIcon) {
            val image = painterResource(id = rightIconId)
            Image(
                painter = image,
                contentDescription = null,
                modifier = Modifier.padding(MainTheme.dimens.spacing16)
            )
        }
    }
    Divider(color = MainTheme.colors.borderDivider)
}

/**
 * Reading State.value inside a composable subscribes the caller, so a new emission recomposes the
 * screen.
 */
private fun State<ViewModelResult<EntryCodeManagementOptionsViewModel.EntryCodeManagementOptionsViewState>?>.getViewResult(): ViewModelResult<EntryCodeManagementOptionsViewModel.EntryCodeManagementOptionsViewState>? {
    return this.value
}
