/*
 * Shows the house-picking step of device setup and relays the chosen house to the caller.
 * ChooseHouseScreen resets the view model, requests the house list and reacts to each viewState
 * emission: Processing with the "get_house_list" tag shows a spinner and disables Continue.
 * Success with HousesData fills and preselects the list, Success with ContinueWithHouse hands the
 * id and name on, and Failure with FetchHousesError opens a retry dialog. Screen flags live in
 * remembered MutableStates that small top-level helpers change through private extension
 * properties. ChooseHouseContent only renders from plain values and lambdas.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.RadioButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.model.MyHouseData
import com.brabefen.luna.model.User
import com.brabefen.luna.ui.common.universal.setup.model.ChooseHouseError
import com.brabefen.luna.ui.common.universal.setup.model.FetchHousesError
import com.brabefen.luna.ui.common.universal.setup.viewmodel.UniversalDeviceSetupViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.LargePrimaryButton
import com.pelnetro.design.composables.ShcAdaptiveAlertDialog
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import org.slf4j.LoggerFactory

/**
 * Used only for debug and warn lines about view states the screen does not act on.
 */
private val logger = LoggerFactory.getLogger("ChooseHouseScreen")
/**
 * Starts with no selection; this one state is created inside rememberSaveable, while every other
 * screen flag uses plain remember.
 */
private fun createHouseDataState() = mutableStateOf<MyHouseData?>(null)
/**
 * Reads and writes the wrapped value, so a write recomposes every reader. The same pattern is used
 * for the list, loaded, dialog and loading flags below.
 */
private var MutableState<MyHouseData?>.selectedHouse: MyHouseData?
    get() = value
    set(value) { this.value = value }
private var MutableState<List<MyHouseData>>.houseList: List<MyHouseData>
    get() = value
    set(value) { this.value = value }
private var MutableState<Boolean>.housesLoaded: Boolean
    get() = value
    set(value) { this.value = value }
/**
 * Both the system back press and the top bar's close icon end up here.
 */
private fun onBackRequested(onBack: (() -> Unit)?, isQuitDialogVisible: MutableState<Boolean>) {
    handleBack(onBack, isQuitDialogVisible)
}
/**
 * The callback gets an empty string, not null, when the house or its name is null. The saved
 * selection is updated after the callback returns.
 */
private fun onHouseSelected(
    onHouseNameSelected: ((String?) -> Unit)?,
    selectedHouse: MutableState<MyHouseData?>,
    data: MyHouseData?
) {
    onHouseNameSelected?.invoke(data?.houseName.orEmpty())
    selectedHouse.selectedHouse = data
}
/**
 * onContinue fires before the view model call. Continue is enabled once housesLoaded is true,
 * which Success sets even for an empty list, so the id and name passed here can be empty strings.
 * The outcome comes back later through viewState as ContinueWithHouse.
 */
private fun continueWithSelectedHouse(
    onContinue: (() -> Unit)?,
    model: UniversalDeviceSetupViewModel,
    selectedHouse: MutableState<MyHouseData?>
) {
    onContinue?.invoke()
    model.continueWithHouse(
        houseId = selectedHouse.selectedHouse?.houseId.orEmpty(),
        houseName = selectedHouse.selectedHouse?.houseName.orEmpty()
    )
}
private fun dismissQuitDialog(isQuitDialogVisible: MutableState<Boolean>) {
    isQuitDialogVisible.isQuitDialogVisible = false
}
/**
 * The dialog is hidden before the new request. A second FetchHousesError failure therefore shows
 * it again through the same viewState handling.
 */
private fun retryFetchHouses(
    model: UniversalDeviceSetupViewModel,
    isFetchErrorVisible: MutableState<Boolean>
) {
    isFetchErrorVisible.isFetchErrorVisible = false
    model.getHouseList()
}
/**
 * Leaves isLoading false, as the failure handler set it, so the screen shows whatever list it
 * already had, possibly empty.
 */
private fun dismissFetchError(isFetchErrorVisible: MutableState<Boolean>) {
    isFetchErrorVisible.isFetchErrorVisible = false
}
/**
 * Lists a header item and then one row per house. Tapping the row or its radio button both pass
 * that house to function. A row shows as selected when its house equals data under MyHouseData's
 * equals.
 */
@Composable
private fun HouseListWithHeader(
    modifier: Modifier = Modifier,
    list: List<MyHouseData>,
    data: MyHouseData?,
    function: (MyHouseData) -> Unit
) {
    LazyColumn(modifier = modifier) {
        item {
            Text(text = "Choose a house")
        }
        items(list) { house ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { function(house) },
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(selected = house == data, onClick = { function(house) })
                Text(text = house.houseName.orEmpty())
            }
        }
    }
}
/**
 * Puts a close icon in the nav slot, and its click goes to the back-handling path.
 */
@Composable
private fun SettingTopBar(onClose: () -> Unit) {
    PelneTroTopBar(
        title = stringResource(2132087589),
        navIcon = Icons.XMARK.resId,
        onNavClick = onClose
    )
}
/**
 * function reshapes the fetched list before it is shown and preselected; the default keeps it as
 * it is. houseId names the preferred preselection, and createHouseIfEmpty sends the user to house
 * creation when a loaded list is empty.
 */
@Composable
fun ChooseHouseScreen(
    model: UniversalDeviceSetupViewModel = hiltViewModel(),
    function: (List<MyHouseData>) -> List<MyHouseData> = { it },
    continueWithHouse: (String, String?) -> Unit,
    navigateToCreateHouse: () -> Unit,
    onQuitSetup: () -> Unit,
    onBack: (() -> Unit)? = null,
    onHouseNameSelected: ((String?) -> Unit)? = null,
    onContinue: (() -> Unit)? = null,
    houseId: String? = null,
    createHouseIfEmpty: Boolean = false,
    quitDialogType: QuitConfirmationAlertDialog.Type = QuitConfirmationAlertDialog.Type.QuitDeviceRegistration
) {
    // The Unit key makes this run once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(key1 = Unit) {
        model.reset()
    }

    val viewState by model.viewState.collectAsState()
    // These flags use remember, so unlike selectedHouse they start over when the state is
    // recreated.
    val isQuitDialogVisible = remember { mutableStateOf(false) }
    val isFetchErrorVisible = remember { mutableStateOf(false) }
    // Starts true, so the spinner shows until the first result or failure clears it.
    val isLoading = remember { mutableStateOf(true) }
    val selectedHouse = rememberSaveable {
        createHouseDataState()
    }

    val houseList = remember { mutableStateOf(emptyList<MyHouseData>()) }
    val housesLoaded = remember { mutableStateOf(false) }

    // Takes over the system back press: onBack runs and the quit dialog opens.
    BackHandler {
        onBackRequested(onBack, isQuitDialogVisible)
    }

    // getHouseList on user change
    LaunchedEffect(key1 = User.currentUser()?.bestIdentifier) {
        model.getHouseList()
    }

    // Any non-null selection enables Continue. That includes one restored by rememberSaveable
    // before the list arrives, because housesLoaded itself is not saved.
    LaunchedEffect(key1 = selectedHouse.selectedHouse) {
        if (selectedHouse.selectedHouse != null) {
            housesLoaded.housesLoaded = true
        }
    }

    // Restarts for each new viewState value, cancelling the handling of the previous one if it is
    // still running.
    LaunchedEffect(key1 = viewState) {
        when (val viewState = viewState) {
            is ViewModelResult.Success -> {
                val result = viewState.value
                if (result is UniversalDeviceSetupViewModel.UniversalDeviceSetupViewState.HousesData) {
                    isLoading.value = false
                    // With houses [A id "1", B id "2"], houseId "2" selects B. houseId "9" finds
                    // nothing and falls back to A, a blank houseId selects A, and an empty list
                    // leaves the selection null.
                    houseList.houseList = function(result.houses)
                    selectedHouse.selectedHouse = if (houseId.isNullOrBlank()) {
                        houseList.houseList.firstOrNull()
                    } else {
                        houseList.houseList.firstOrNull { it.houseId == houseId } ?: houseList.houseList.firstOrNull()
                    }
                    housesLoaded.housesLoaded = true

                    // housesLoaded is already true at this point, so navigating away happens after
                    // the screen is marked loaded.
                    if (createHouseIfEmpty && houseList.houseList.isEmpty()) {
                        navigateToCreateHouse()
                    }
                } else if (result is UniversalDeviceSetupViewModel.UniversalDeviceSetupViewState.ContinueWithHouse) {
                    // This state is the answer to model.continueWithHouse, called from
                    // continueWithSelectedHouse.
                    continueWithHouse(result.houseId, result.houseName)
                } else {
                    logger.warn("viewState success with no data in ChooseHouseScreen")
                }
            }

            is ViewModelResult.Failure -> {
                handleViewStateFailure(isFetchErrorVisible, isLoading, viewState)
            }

            is ViewModelResult.Processing -> {
                handleViewStateProcessing(housesLoaded, isLoading, viewState)
            }
        }
    }

    //UI
    ChooseHouseContent(onBack = { onBackRequested(onBack, isQuitDialogVisible) },
        houses = houseList.houseList,
        selectedHouse = selectedHouse.selectedHouse,
        onHouseSelected = { data -> onHouseSelected(onHouseNameSelected, selectedHouse, data) },
        navigateToCreateHouse = navigateToCreateHouse,
        onContinue = { continueWithSelectedHouse(onContinue, model, selectedHouse) },
        isHousesLoaded = housesLoaded.housesLoaded,
        isQuitDialogVisible = isQuitDialogVisible.isQuitDialogVisible,
        isFetchErrorVisible = isFetchErrorVisible.isFetchErrorVisible,
        onQuitSetup = onQuitSetup,
        dismissQuitDialog = { dismissQuitDialog(isQuitDialogVisible) },
        retryFetch = { retryFetchHouses(model, isFetchErrorVisible) },
        dismissFetchError = { dismissFetchError(isFetchErrorVisible) },
        quitDialogType = quitDialogType,
        isLoading = isLoading.isLoading
    )
}

/**
 * Holds no state of its own. Every visible flag and every action comes in from ChooseHouseScreen.
 */
@Composable
private fun ChooseHouseContent(
    onBack: () -> Unit,
    houses: List<MyHouseData>,
    selectedHouse: MyHouseData?,
    onHouseSelected: (MyHouseData) -> Unit,
    navigateToCreateHouse: () -> Unit,
    onContinue: () -> Unit,
    isHousesLoaded: Boolean,
    isQuitDialogVisible: Boolean,
    isFetchErrorVisible: Boolean,
    onQuitSetup: () -> Unit,
    dismissQuitDialog: () -> Unit,
    retryFetch: () -> Unit,
    dismissFetchError: () -> Unit,
    quitDialogType: QuitConfirmationAlertDialog.Type,
    isLoading: Boolean = false
) {
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(
                topBar = { SettingTopBar(onBack) },
                bottomBar = {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        // Stays enabled during loading and while dialogs are open.
                        TextButton(
                            onClick = navigateToCreateHouse,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(text = "Create a new house")
                        }
                        // Enabled by the loaded flag alone, not by whether a house is actually
                        // selected.
                        LargePrimaryButton(
                            onClick = { onContinue() },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(
                                    vertical = 24.dp,
                                    horizontal = 20.dp,
                                    ),
                            enabled = isHousesLoaded
                        ) {
                            Text(text = "Continue")
                        }
                    }
                }
            ) { internalPadding ->
                if (isQuitDialogVisible) {
                    // Quitting calls onQuitSetup without clearing the flag. Only the continue
                    // choice hides the dialog.
                    QuitConfirmationAlertDialog(
                        type = quitDialogType,
                        onQuitLuna = onQuitSetup,
                        onContinue = dismissQuitDialog
                    )
                }

                // Retry clears the flag and fetches again; dismiss only clears the flag.
                if (isFetchErrorVisible) {
                    ShcAdaptiveAlertDialog(
                        onPrimary = { retryFetch() },
                        onDismiss = { dismissFetchError() },
                        title = { Text("Failed to fetch houses") },
                        primaryButton = { Text(text = "Retry") }
                    )
                }

                // The spinner replaces the list, while the top and bottom bars stay visible. It
                // fills the whole size without applying internalPadding.
                when (isLoading) {
                    true -> {
                        CircularProgressIndicator(modifier = Modifier.fillMaxSize())
                    }

                    else -> {
                        Column(
                            modifier = Modifier
                                .padding(internalPadding)
                                .fillMaxWidth()
                        ) {
                            Spacer(modifier = Modifier.height(32.dp))
                            // weight(1f) lets the list take the column height left after the
                            // spacer, so it scrolls inside that space.
                            HouseListWithHeader(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1f)
                                    .padding(horizontal = 20.dp),
                                list = houses,
                                data = selectedHouse,
                                function = onHouseSelected
                            )
                        }
                    }
                }

            }
        }
    }
}
private var MutableState<Boolean>.isQuitDialogVisible: Boolean
    get() = value
    set(value) { this.value = value }
private var MutableState<Boolean>.isFetchErrorVisible: Boolean
    get() = value
    set(value) { this.value = value }
private var MutableState<Boolean>.isLoading: Boolean
    get() = value
    set(value) { this.value = value }
/**
 * Calls onBack when one is given and opens the quit dialog in every case. Without onBack, a back
 * press only opens the dialog.
 */
private fun handleBack(
    onBack: (() -> Unit)?,
    isQuitDialogVisible: MutableState<Boolean>
) {
    onBack?.invoke()
    isQuitDialogVisible.isQuitDialogVisible = true
}
/**
 * Only FetchHousesError changes the UI. A ChooseHouseError is just logged, which leaves the list,
 * selection and enabled Continue as they were.
 */
private fun handleViewStateFailure(
    isFetchErrorVisible: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    viewState: ViewModelResult.Failure<*>
) {
    when (viewState.cause) {
        is FetchHousesError -> {
            logger.debug("viewState failure with FetchHousesError")
            isFetchErrorVisible.isFetchErrorVisible = true
            isLoading.isLoading = false
        }

        is ChooseHouseError -> {
            logger.debug("viewState failure with ChooseHouseError")
        }

        else -> logger.warn("viewState failure with no tag in ChooseHouseScreen")
    }
}
/**
 * Reacts only to the exact "get_house_list" tag, which must match the view model's. Any other tag
 * is logged and leaves both flags unchanged.
 */
private fun handleViewStateProcessing(
    housesLoaded: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    viewState: ViewModelResult.Processing<UniversalDeviceSetupViewModel.UniversalDeviceSetupViewState>
) {
    when (viewState.tag) {
        "get_house_list" -> {
            housesLoaded.housesLoaded = false
            isLoading.isLoading = true
        }

        else -> logger.warn("processing with no tag at ChooseHouseScreen")
    }
}
