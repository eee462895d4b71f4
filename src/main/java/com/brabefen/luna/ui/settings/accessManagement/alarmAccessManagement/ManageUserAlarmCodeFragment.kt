/*
 * Shows a user's alarm PIN code on a Compose page hosted by a fragment, and saves, deletes or
 * keeps it through the activity-scoped DigitalPersonalCodeViewModel. The fragment reads the
 * current credentials from the view model and seeds the page with the PIN credential's code. It
 * also hands in callbacks that fill the update request, start a delete, navigate or finish the
 * activity. ManageUserAlarmCodeScreen keeps the first code for comparison, finishes the host once
 * a delete succeeds, and turns the inner screen's onBack into a save of the latest valid code.
 * UserAlarmCodeScreen holds the field, dialogs and progress state, and watches credentialsUpdated:
 * a successful save locks the field and ends the flow, while a failed one lets the user send
 * again.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Surface
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Menu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.R
import com.brabefen.luna.alarms.data.dto.AlarmCredentialType
import com.brabefen.luna.alarms.data.dto.CredentialsResponse
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.alarms.devices.DigitalPersonalCodeViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/**
 * Hosts the code page; the typed code lives in a remembered state here and comes back down as code
 * after each edit, so the save callback gets the text the field shows.
 */
@AndroidEntryPoint
class ManageUserAlarmCodeFragment : Fragment() {

    /**
     * Scoped to the activity, so this instance is shared with every fragment of the same activity,
     * and the credentials read below come from that shared instance.
     */
    private val viewModel by activityViewModels<DigitalPersonalCodeViewModel>()
    val args by navArgs<ManageUserAlarmCodeFragmentArgs>()
    /**
     * Copy of viewModel.userCredentials taken during composition; onSaveCode and deleteCredentials
     * read alarmId and credentialId from it and send empty strings while it is null.
     */
    private var userCredentials: CredentialsResponse? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return ComposeView(requireActivity()).apply {
            setContent {
                val statusBarColor = requireActivity().window.statusBarColor
                // Refreshed each time this setContent block recomposes, not only on the first
                // pass.
                userCredentials = viewModel.userCredentials
                // Remembered once: the starting code is the pin of the first PinCode credential,
                // or an empty string when there are no credentials or no such entry.
                val codeValue = remember {
                    val currentPinCode =
                        userCredentials?.credentials?.find {
                            it.type == AlarmCredentialType.PinCode.value
                        }?.pin ?: ""

                    mutableStateOf(currentPinCode)
                }
                // The arguments after onUpdateCode are positional: change code navigates, delete
                // starts the delete request, and a completed delete finishes the activity.
                ManageUserAlarmCodeScreen(
                    viewModel = viewModel,
                    isSuperUser = userCredentials?.isSuperuser == true,
                    showBanner = args.showPositiveBanner,
                    code = codeValue.value,
                    statusBarColor = statusBarColor,
                    onSaveCode = ::onSaveCode,
                    onUpdateCode = {
                        codeValue.value = it
                    },
                    ::navigateToDigitalPersonalCode,
                    ::deleteCredentials,
                    ::finishActivity,
                    finishHost = {
                        requireActivity().finish()
                    },
                )
            }
        }
    }

    /**
     * Writes type and pin into the view model's updateUserCredentialsRequest and then asks the
     * view model to send it for this alarm and credential; the answer comes back on
     * credentialsUpdated, which UserAlarmCodeScreen watches.
     */
    private fun onSaveCode(updatedCode: String) {
        viewModel.run {
            updateUserCredentialsRequest.apply {
                addProperty("type", AlarmCredentialType.PinCode.value)
                addProperty("pin", updatedCode)
            }
            // The qualifier picks the fragment's copy rather than the view model's property of the
            // same name, which the run receiver would resolve first; missing ids become empty
            // strings.
            updateAlarmUserCredentials(
                this@ManageUserAlarmCodeFragment.userCredentials?.alarmId ?: "",
                this@ManageUserAlarmCodeFragment.userCredentials?.credentialId ?: "",
            )
        }
    }

    /**
     * Goes to the personal code screen with this page's device and user ids and two flags set to
     * true.
     */
    private fun navigateToDigitalPersonalCode() {
        findNavController().navigate(
            ManageUserAlarmCodeFragmentDirections.actionManageUserAlarmCodeToDigitalPersonalCode(
                args.deviceId,
                args.userId,
                true,
                true,
            )
        )
    }

    private fun finishActivity(){
        requireActivity().finish()
    }

    /**
     * Deletes the PIN credential for this alarm and credential; the outcome is published on
     * deleteUserCredentialsViewState, where Success finishes the activity and any other answer
     * hides the progress.
     */
    private fun deleteCredentials() {
        viewModel.deleteAlarmCredentials(
            userCredentials?.alarmId ?: "",
            userCredentials?.credentialId ?: "",
            type = AlarmCredentialType.PinCode,
        )
    }
}

/**
 * Code entry page: a masked numeric field with a check button, a delete button behind a
 * confirmation dialog and, when showSecondary is set, a button that shows the code in clear text.
 * It keeps its own state and reports edits, saves through onBack, delete confirmations and back
 * presses to its caller, while credentialsUpdated decides whether the field locks or reopens after
 * a save.
 */
@Composable
fun UserAlarmCodeScreen(
    viewModel: DigitalPersonalCodeViewModel,
    showSecondary: Boolean,
    initialCodeEntryEnabled: Boolean,
    initialPersonalCode: String,
    codeLength: Int,
    onPersonalCodeChanged: (String) -> Unit,
    onCredentialsUpdated: (String) -> Unit,
    onDeleteConfirmed: () -> Unit,
    onSubmitted: () -> Unit,
    onSecondaryAction: () -> Unit,
    onBack: () -> Unit
) {

    val focusManager = LocalFocusManager.current
    val focusRequester = remember { FocusRequester() }

    val isDeleteDialogVisible = remember { mutableStateOf(false) }
    // Seeded once from initialCodeEntryEnabled; only a successful update sets it to false.
    val isCodeEntryEnabled = remember { mutableStateOf(initialCodeEntryEnabled) }
    // Set by the check button so the field and the button stay disabled while the save runs; a
    // null from credentialsUpdated clears it.
    val isCodeConfirmed = remember { mutableStateOf(false) }
    // Drives the delete progress in the action row; set when a delete is confirmed, cleared when
    // the delete answers or an update succeeds.
    val isDialogVisible = remember { mutableStateOf(false) }

    // Toggled by the lock button; while true the field shows the code unmasked.
    val isSecondaryVisible: MutableState<Boolean> = remember { mutableStateOf(false) }
    // While true the delete button is disabled; set on delete confirmation and cleared together
    // with the progress.
    val isMismatchVisible = remember { mutableStateOf(false) }


    // Local copy of the text, seeded once, so later changes to initialPersonalCode do not reset
    // it.
    val personalCode = remember { mutableStateOf(initialPersonalCode) }
    // Re-created whenever the text changes, so validity always matches the current text.
    val isCodeValid = remember(personalCode.value) { mutableStateOf(DigitalPersonalCodeViewModel.isValidPersonalCode(personalCode.value)) }
    // Set when back is pressed with an edited code; cleared by the next accepted edit.
    val isCodeFieldError = remember { mutableStateOf(false) }


    // Runs once for the screen's lifetime: after a 200 ms wait it focuses the field, then collects
    // save results for as long as the effect runs.
    LaunchedEffect(Unit) {
        delay(200)
        focusRequester.requestFocus()
        viewModel.credentialsUpdated.collectLatest {
            // A failed update (null) gives the field and the check button back, so the code can be
            // sent again.
            if (it == null) {
                isCodeConfirmed.value = false
                return@collectLatest
            }
            focusManager.clearFocus()
            isDialogVisible.value = false
            // A successful update locks the field for good.
            isCodeEntryEnabled.value = false
            isCodeConfirmed.value = true
            // Reports initialPersonalCode, not the edited text; the caller shown here ignores the
            // argument and finishes the host.
            onCredentialsUpdated(initialPersonalCode)
        }
    }

    // Starts as Processing until the flow gives its first value, so a delete confirmed before then
    // shows the spinner.
    val deleteUserCredentialsResult = viewModel.deleteUserCredentialsViewState.collectAsState(ViewModelResult.Processing.forEvent())



    // Confirming hides the dialog, shows the progress, disables the delete button and only then
    // starts the delete through onDeleteConfirmed.
    if (isDeleteDialogVisible.value) {
        PelneTroAlertDialog(
            title = stringResource(R.string.digital_delete_personal_code_popup_title),
            description = stringResource(R.string.digital_delete_personal_code_popup_content),
            positiveButtonText = stringResource(R.string.digital_delete_personal_code_popup_delete),
            negativeButtonText = stringResource(R.string.cancel),
            onLeftClick = { isDeleteDialogVisible.value = false },
            onRightClick = {
                isDeleteDialogVisible.value = false
                isDialogVisible.value = true
                isMismatchVisible.value = true
                onDeleteConfirmed()
            }
        )
    }

    // Leaving is only allowed while the code is unchanged, otherwise the field is flagged
    BackHandler {
        // For example, opening with 1234 and typing 1235 marks the field red instead of leaving;
        // editing back to 1234 clears the flag, and back then finishes.
        if (initialPersonalCode == personalCode.value) {
            onSubmitted()
        } else {
            isCodeFieldError.value = true
        }
    }

    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            ConstraintLayout(
                modifier = Modifier
                    .padding(16.dp)
                    .fillMaxSize()
            ) {

                val (headerArea, codeSetupArea, actionArea) = createRefs()

                Row(
                    modifier = Modifier
                        .constrainAs(headerArea) { top.linkTo(parent.top) }
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The top-left button also calls onBack, which in ManageUserAlarmCodeScreen
                    // saves a valid code, but it does not set isCodeConfirmed.
                    IconButton(onClick = onBack) {
                        Icon(imageVector = Icons.Filled.Menu, contentDescription = null)
                    }
                    Row {
                        // The lock button appears only when showSecondary is set and calls
                        // onSecondaryAction after flipping the visibility.
                        if (showSecondary) {
                            IconButton(onClick = {
                                isSecondaryVisible.value = !isSecondaryVisible.value
                                onSecondaryAction()
                            }) {
                                Icon(imageVector = Icons.Filled.Lock, contentDescription = null)
                            }
                        }
                        // Disabled while a confirmed delete is still waiting for its answer.
                        IconButton(
                            onClick = { isDeleteDialogVisible.value = true },
                            enabled = !isMismatchVisible.value
                        ) {
                            Icon(imageVector = Icons.Filled.Delete, contentDescription = null)
                        }
                    }
                }

                // Go on the keyboard calls onBack only for a valid code and, unlike the check
                // button, leaves isCodeConfirmed unset, so the field stays editable while that
                // save runs.
                OutlinedTextField(
                    modifier = Modifier
                        .constrainAs(codeSetupArea) { top.linkTo(headerArea.bottom) }
                        .fillMaxWidth()
                        .padding(top = 16.dp)
                        .focusRequester(focusRequester),
                    value = personalCode.value,
                    onValueChange = { code ->
                        if (code.length <= codeLength) {
                            // Reached only when the new text fits codeLength; longer text is
                            // dropped whole rather than cut, so with a limit of 4, pasting 12345
                            // keeps the old value.
                            personalCode.value = code
                            isCodeFieldError.value = false
                            // Pushes the text to the caller, which in ManageUserAlarmCodeScreen
                            // comes back as code for the next save.
                            onPersonalCodeChanged(code)
                        }
                    },
                    enabled = isCodeEntryEnabled.value && !isCodeConfirmed.value,
                    isError = isCodeFieldError.value,
                    singleLine = true,
                    visualTransformation = if (isSecondaryVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(onGo = { if (isCodeValid.value) onBack() })
                )

                Row(
                    modifier = Modifier
                        .constrainAs(actionArea) { top.linkTo(codeSetupArea.bottom) }
                        .fillMaxWidth()
                        .padding(top = 16.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val deleteResult = deleteUserCredentialsResult.value
                    // Progress stays visible until the delete request has answered
                    if (isDialogVisible.value) {
                        // Processing, including the starting value, keeps the spinner; any other
                        // result, success or failure, hides it.
                        if (deleteResult is ViewModelResult.Processing) {
                            CircularProgressIndicator()
                        } else {
                            val hideProgress = {
                                isDialogVisible.value = false
                                isMismatchVisible.value = false
                            }
                            // Keyed on the result, so the state change happens after composition
                            // rather than during it, and runs again only when a different result
                            // arrives.
                            LaunchedEffect(deleteResult) { hideProgress() }
                        }
                    }
                    // Marks the code confirmed before calling onBack, which disables the field and
                    // this button until credentialsUpdated answers.
                    IconButton(
                        onClick = {
                            isCodeConfirmed.value = true
                            onBack()
                        },
                        enabled = isCodeValid.value && !isCodeConfirmed.value
                    ) {
                        Icon(imageVector = Icons.Filled.Check, contentDescription = null)
                    }
                }
            }
        }
    }
}

/**
 * The code page: the user's code, which can be changed and saved (the check button or the keyboard's Go), or
 * deleted. A saved or deleted code ends the flow; back leaves only while the code is unchanged.
 */
@Composable
fun ManageUserAlarmCodeScreen(
    viewModel: DigitalPersonalCodeViewModel,
    isSuperUser: Boolean,
    showBanner: Boolean,
    code: String,
    statusBarColor: Int,
    onSaveCode: (String) -> Unit,
    onUpdateCode: (String) -> Unit,
    onChangeCode: () -> Unit,
    onDeleteCode: () -> Unit,
    onCodeDeleted: () -> Unit,
    finishHost: () -> Unit,
) {
    // The code the page opened with; back compares the edited code with it.
    val initialCode = remember { code }
    // Collected without an initial value, which Compose allows only for a StateFlow; its Success
    // value ends the flow.
    val deleteResult by viewModel.deleteUserCredentialsViewState.collectAsState()
    if (deleteResult is ViewModelResult.Success) {
        // Keyed on Unit, so onCodeDeleted runs once while the result stays Success, even across
        // recompositions.
        LaunchedEffect(Unit) { onCodeDeleted() }
    }
    // Field edits go to onUpdateCode, which the fragment feeds back as code, so onBack saves the
    // latest text, and only when isValidPersonalCode accepts it.
    UserAlarmCodeScreen(
        viewModel = viewModel,
        showSecondary = isSuperUser,
        initialCodeEntryEnabled = true,
        initialPersonalCode = initialCode,
        codeLength = DigitalPersonalCodeViewModel.MAX_CODE_LENGTH,
        onPersonalCodeChanged = onUpdateCode,
        onCredentialsUpdated = { finishHost() },
        onDeleteConfirmed = onDeleteCode,
        onSubmitted = finishHost,
        onSecondaryAction = {},
        onBack = { if (DigitalPersonalCodeViewModel.isValidPersonalCode(code)) onSaveCode(code) },
    )
}
