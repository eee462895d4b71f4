/*
 * Shows a screen for naming a new window group, with a name field, an OK button, a progress modal
 * and an offline banner. NamedGroupScreen collects the view model's state and passes it to
 * Content. Content sends the typed name to model.setGroupListDataAndName and reacts to each
 * result: a Processing result tagged "set_group_list_and_name" shows the spinner,
 * CreateGroupSuccess navigates on, and a failure's cause decides between closing and an "already
 * exists" hint. Content's local state (name, focus, hint, spinner) is changed only by its own
 * effects and callbacks. SettingTopBar is a separate top bar with a back arrow.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.activity.compose.BackHandler
import androidx.annotation.ColorInt
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.R
import com.brabefen.luna.windowactuators.group.viewmodel.NewWindowGroupViewModel
import com.brabefen.luna.windowactuators.model.group.CreateGroupException
import com.pelnetro.design.composables.PelneTroNameInputWithHint
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.inputField.MaxLengthFilter
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Fixed-name logger that Content uses to trace each result it handles.
 */
private val logger: Logger = LoggerFactory.getLogger("NamedGroupScreen")

@Composable
fun NamedGroupScreen(
    model: NewWindowGroupViewModel = viewModel(),
    controller: NavController? = rememberNavController(),
    @ColorInt color: Int,
    onFinishActivity: () -> Unit
) {

    // Recomposes the screen whenever the model's view state emits a new value.
    val viewState = model.viewState.collectAsState()
    // The only write to this flag in this code is the banner's own onVisibleChange callback.
    val isBannerVisible = remember { mutableStateOf(false) }

    MainTheme {
        Surface(
            modifier = Modifier
                .fillMaxSize()
        ) {
            // isLoading is true for any Processing result, whatever its tag, and disables the
            // field and button. The spinner in Content needs the specific tag. Both onClose and
            // onNavigateSetGroup are onFinishActivity, so a success and a DefaultException failure
            // both end the activity.
            Content(
                Modifier,
                viewState.value,
                viewState.value is ViewModelResult.Processing,
                { name -> model.setGroupListDataAndName(name) },
                onFinishActivity,
                onFinishActivity
            )
        }

        // Color(color = color) turns the packed ARGB int from the caller into a Compose Color.
        PelneTroNegativeBanner(
            message = stringResource(R.string.set_group_banner_offline),
            tintColor = Color(color = color),
            isVisible = isBannerVisible.value,
            onVisibleChange = { isBannerVisible.value = it}
        )
    }
}

@Composable
fun Content(
    modifier: Modifier,
    result: ViewModelResult<NewWindowGroupViewModel.ViewState>,
    isLoading: Boolean,
    onNameChanged: (groupName: String) -> Unit,
    onClose: () -> Unit,
    onNavigateSetGroup: () -> Unit
) {

    // These strings are read during composition because stringResource is composable and cannot be
    // called inside the LaunchedEffect coroutines below.
    val emptyStateMessage = stringResource(R.string.set_group_empty_error)
    val existStateMessage = stringResource(R.string.set_group_exists_error)
    val notSetText = stringResource(R.string.set_group_processing_failed_message)

    val showProgress = remember { mutableStateOf(false) }
    // The field shows errorMessage as its hint, so changing this value changes the text the user
    // sees.
    val errorMessage = remember { mutableStateOf(emptyStateMessage) }
    val isNameError = remember { mutableStateOf(false)}
    // The typed name. It is trimmed when the field loses focus.
    val groupName = remember { mutableStateOf("") }
    val focusManager = LocalFocusManager.current
    val focusRequester = remember { FocusRequester() }
    val interactionSource = remember { MutableInteractionSource() }
    val isFocusableText = remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once when Content enters composition and focuses the name field.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    val isFocused = isFocusableText.value
    // While the field is focused, Back only clears focus. Once the field is unfocused, this
    // handler is disabled and Back goes to the other handlers.
    BackHandler(isFocused) {
        focusManager.clearFocus()
    }

    // Clear the error while editing; flag an empty name once the field loses focus
    LaunchedEffect(isFocusableText.value){
        when(isFocusableText.value) {
            true -> {
                isNameError.value = false
                errorMessage.value = emptyStateMessage
            }
            else -> {
                // onFocusChanged trims before it sets the flag to false. A name of "   " is
                // therefore "" here and gets the not-set hint.
                if(groupName.value.isEmpty()) {
                    isNameError.value = true
                    errorMessage.value = notSetText
                }
            }
        }}

    // Runs again each time a result that is not equal to the last one arrives, because
    // LaunchedEffect compares its keys with equals.
    LaunchedEffect(result) {
        when (result) {
            is ViewModelResult.Processing -> {
                logger.debug("Processing")
                // Processing results with other tags are only logged, and the spinner keeps its
                // current state.
                if (result.tag == "set_group_list_and_name") {
                    showProgress.value = true
                }
            }
            is ViewModelResult.Success -> {
                // Only CreateGroupSuccess acts here. Any other success state is ignored.
                when (result.value) {
                    is NewWindowGroupViewModel.ViewState.CreateGroupSuccess -> {
                        showProgress.value = false
                        errorMessage.value = emptyStateMessage
                        isNameError.value = false
                        onNavigateSetGroup()
                    }
                    else -> {
                        logger.debug("Types that do not need to be processed")
                    }
                }
            }
            is ViewModelResult.Failure -> {
                logger.error("view model fail ${result.error}")
                showProgress.value = false
                // Branches on the error's cause, not on the error itself. An unknown cause only
                // hides the spinner.
                when (result.error.cause) {
                    is CreateGroupException.DefaultException -> {
                        onClose()
                    }
                    is CreateGroupException.GroupAlreadyExistException -> {
                        // When the field is focused again, the focus effect resets the hint to
                        // emptyStateMessage.
                        errorMessage.value = existStateMessage
                        isNameError.value = true
                    }
                    else -> {
                        logger.debug("Types of failures that do not need to be handled")
                    }
                }
            }
        }
    }

    ConstraintLayout(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = MainTheme.dimens.spacing16)
    ){
        // The input column is pinned to the top of the layout and the button dock to the bottom.
        val (inputColumn, buttonDock) = createRefs()
        Column (
            modifier = Modifier
                .padding(top = MainTheme.dimens.spacing28)
                .constrainAs(inputColumn) {
                    top.linkTo(parent.top)
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ){
            PelneTroParagraphMediumText(
                text = stringResource(R.string.set_group_title)
            )

            PelneTroNameInputWithHint(
                modifier = Modifier
                    .focusRequester(focusRequester)
                    .onFocusChanged {
                        // Losing focus trims the name.
                        if (isFocusableText.value && !it.isFocused) groupName.value = groupName.value.trim()
                        // This assignment comes after the trim, so the focus effect sees the
                        // trimmed name.
                        isFocusableText.value = it.isFocused
                    }
                    .padding(top = MainTheme.dimens.spacing24),
                value = groupName.value,
                onValueChange = { text -> groupName.value = text },
                interactionSource = interactionSource,
                filters = mutableListOf(MaxLengthFilter(maxLength = 40)),
                enabled = !isLoading,
                hint = errorMessage.value
            )
        }

        PelneTroButtonDock(
            modifier = Modifier.constrainAs(buttonDock) {
                bottom.linkTo(parent.bottom)
            }
        ) {
            // Clears focus, then submits only when the name is not empty. An empty name is never
            // sent to the view model.
            Button(
                enabled = !isLoading,
                onClick = {
                    focusManager.clearFocus()
                    if (groupName.value.isEmpty()) {
                        isNameError.value = true
                    } else {
                        onNameChanged(groupName.value)
                    }
                }
            ) {
                Text(text = stringResource(android.R.string.ok))
            }
        }

        // The modal stays up until a success or failure result sets showProgress back to false.
        if (showProgress.value) {
            PelneTroProgressSpinnerModal(
                text = stringResource(R.string.set_group_processing_progress_message)
            )
        }
    }


}

//region Setting Top Bar

@Composable
fun SettingTopBar(onBackSelected: () -> Unit) {
    // A titled top bar with a left arrow. Tapping the arrow calls onBackSelected.
    PelneTroTopBar(
        text = stringResource(R.string.set_group_screen_title),
        leftIconResId = Icons.ARROW_LEFT.resId,
        onNavClick = onBackSelected
    )
}

//endregion
