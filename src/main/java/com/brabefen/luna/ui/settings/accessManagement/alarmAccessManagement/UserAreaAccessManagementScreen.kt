/*
 * Renders a screen for choosing a security area, driven by a view model result that the caller
 * passes in. Remembered local state holds the area list, two banner flags and a progress flag. The
 * incoming result fills the list, forwards a credentials response to the caller, or turns the
 * progress modal on. A separate effect collects the view model's credentials-update flow, hides
 * the modal and raises a success or failure banner. The top bar and the system back handler both
 * call the same go-back callback.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.brabefen.luna.alarms.data.dto.CredentialsResponse
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.alarms.devices.DigitalPersonalCodeViewModel
import com.brabefen.luna.alarms.devices.DigitalPersonalCodeViewModel.DigitalCodeViewModelState
import com.brabefen.luna.alarms.devices.DigitalPersonalCodeViewModel.DigitalCodeViewModelState.Initialization
import com.brabefen.luna.alarms.devices.DigitalPersonalCodeViewModel.DigitalCodeViewModelState.UpdateUserCredentials
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.utils.viewmodel.ViewModelResult.Failure
import com.brabefen.luna.utils.viewmodel.ViewModelResult.Processing
import com.brabefen.luna.utils.viewmodel.ViewModelResult.Success
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

import kotlinx.coroutines.flow.collectLatest

/**
 * commsUniqueIDs is passed on as the pre-selected areas, and brand is read as an ARGB colour int
 * for both banners.
 */
@Composable
fun ChooseSecurityArea(
    commsUniqueIDs: List<String>,
    result: ViewModelResult<DigitalCodeViewModelState>,
    onGoBack: (() -> Unit),
    onSecurityAreaSelected: (securityArea: SecurityArea?) -> Unit,
    brand: Int,
    digitalPersonalCodeViewModel: DigitalPersonalCodeViewModel,
    onCredentialsResponseSelected: (CredentialsResponse?) -> Unit
) {
    var isSuccessShown by remember { mutableStateOf(false) }
    var isFailureShown by remember { mutableStateOf(false) }
    var isProgressShown by remember { mutableStateOf(false) }
    // Starts empty, so the list renders no rows until an area response arrives; later results such
    // as credentials states leave the last list in place.
    var securityAreaList by remember { mutableStateOf(emptyList<SecurityArea>()) }

    // Shows the outcome of a credentials update as a banner
    LaunchedEffect(Unit) {
        // Because the key is Unit, this collection starts once when the screen enters composition
        // and is cancelled when it leaves. A null emission counts as a failed update and a
        // non-null one as success.
        digitalPersonalCodeViewModel.credentialsUpdated.collectLatest { response ->
            isProgressShown = false
            if (response != null) {
                isSuccessShown = true
            } else {
                isFailureShown = true
            }
        }
    }

    BackHandler {
        onGoBack()
    }
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {

            // Processing and Initialization both show the default spinner, and Failure shows the
            // generic error screen; all of these are drawn alongside the Box below, not in place
            // of it.
            when (result) {
                is Processing -> {
                    ProgressSpinnerModalDefaultText()
                }
                is Success -> {
                    when(result.value){
                        is Initialization -> {
                            ProgressSpinnerModalDefaultText()
                        }
                        is DigitalCodeViewModelState.AlarmHubSecurityAreaResponseState -> {
                            // Writing state during composition schedules another pass, but
                            // mutableStateOf's default equality check means an equal list does not
                            // trigger a further change.
                            securityAreaList = result.value.securityAreas
                        }
                        is DigitalCodeViewModelState.CredentialsResponseState -> {
                            // The let/run pair forwards the response whether or not it is null;
                            // since this sits in composition, the callback runs again on each
                            // recomposition while this state is current.
                            result.value.userCredentialsResponse?.let { credentialsResponse ->
                                onCredentialsResponseSelected(credentialsResponse)
                            }?: kotlin.run {
                                onCredentialsResponseSelected(null)
                            }
                        }
                        is UpdateUserCredentials -> {
                            // Only the credentialsUpdated collector above sets this flag back to
                            // false.
                            isProgressShown = true
                        }
                    }
                }

                is Failure -> {
                    ErrorScreen(
                        title = stringResource(R.string.list_error_title),
                        description = stringResource(R.string.list_error_subtitle),
                        primaryAction = stringResource(R.string.generic_okbutton),
                        onPrimaryButtonClick = {}
                    )
                }
            }
            // Children of this Box are stacked, so the banners and the progress modal declared
            // after the Scaffold draw over the area list.
            Box(contentAlignment = Alignment.TopStart) {
                Scaffold(
                    topBar = {
                        PelneTroTopBar(
                            title = stringResource(R.string.access_management_add_user_choose_area),
                            navIcon = Icons.ARROW_LEFT.resId,
                            onNavClick = {
                                onGoBack()
                            }
                        )
                    }
                ) {
                    // The content padding from the Scaffold keeps the list clear of the top bar; a
                    // null selection is forwarded to the caller unchanged.
                    SecurityAreaList(
                        modifier = Modifier.padding(it), preSelectedArea = commsUniqueIDs, securityAreas = securityAreaList, onSecurityAreaChanged = { securityArea ->
                            onSecurityAreaSelected(securityArea)
                        },
                        setTextForScreen = "UserAreaAccess"
                    )
                }

                // onVisibleChange writes the banner's own visibility back into state, which lets
                // it dismiss itself.
                PelneTroPositiveBanner(message = stringResource(R.string.generic_success_message),
                    oneLineContent = true,
                    visible = isSuccessShown,
                    color = Color(brand),
                    onVisibleChange = { isShown -> isSuccessShown = isShown }
                )

                // Mirrors the success banner but is driven by the failure flag.
                PelneTroNegativeBanner(message = stringResource(R.string.generic_faulure_message),
                    oneLineContent = true,
                    visible = isFailureShown,
                    color = Color(brand),
                    onVisibleChange = { isShown -> isFailureShown = isShown }
                )

                // Declared last so the modal covers both banners while an update is in progress.
                if(isProgressShown) {
                    PelneTroProgressSpinnerModal(
                        messageText = stringResource(id = R.string.generic_login_progress)
                    )
                }
            }
        }
    }
}
