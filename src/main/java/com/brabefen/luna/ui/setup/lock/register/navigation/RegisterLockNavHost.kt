/*
 * Builds the Compose navigation graph for registering a lock, where the user picks or creates a
 * house, names the lock, lets the house be checked for owners, optionally chooses owners, and then
 * registration runs. RegisterLockNavHost creates the controller, picks the start route and hands
 * the builder to registerLockGraph, which adds one destination per string route. The screens share
 * one RegisterLockViewModel, so a value stored on one screen (house, lock name, owners) is what
 * later screens read from viewState. Most screens log a page start and a page duration around
 * their lifetime and log each button click before acting on it.
 */
package com.brabefen.luna.ui.setup.lock.register.navigation

import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController

import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.analytics.setupDevicesEvent.SetupDevicesFlowAnalytic
import com.brabefen.luna.analytics.setupDevicesEvent.model.EventId
import com.brabefen.luna.analytics.setupDevicesEvent.model.PageTracking
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.common.DisposableEffectWithLifecycle
import com.brabefen.luna.ui.common.model.UserModel
import com.brabefen.luna.ui.common.universal.setup.ChooseHouseScreen
import com.brabefen.luna.ui.common.universal.setup.CreateHouseScreen
import com.brabefen.luna.ui.common.universal.setup.DeviceSetupSelectOwnersScreen
import com.brabefen.luna.ui.common.universal.setup.NameInputScreen
import com.brabefen.luna.ui.setup.lock.register.view.CheckingHouseScreen
import com.brabefen.luna.ui.setup.lock.register.view.LockRegisteringScreen
import com.brabefen.luna.ui.setup.lock.register.viewModel.RegisterLockViewModel

/**
 * Route strings passed to controller.navigate must match the routes registered in
 * registerLockGraph, or navigation fails at runtime, so a rename has to be made in both places.
 */
@Composable
fun RegisterLockNavHost(
    registerLockViewModel: RegisterLockViewModel,
    onDismissSetup: () -> Unit,
    onGetHelpPressed: (String?) -> Unit,
    onBackToBeginSetup: () -> Unit,
    onCompleted: (String) -> Unit,
) {
    // rememberNavController keeps one controller across recompositions, so the back stack built by
    // the navigate calls below is not lost when this composable recomposes.
    val navController = rememberNavController()
    // Applied once on the host, so every destination is inset from system bars and cutouts without
    // each screen padding itself.
    val modifier = Modifier.safeDrawingPadding()
    // A user with owned houses starts at house selection; a user with none goes straight to
    // registering, skipping house choice, naming, the house check and owner selection.
    val startDestination =
        if(registerLockViewModel.hasOwnedHouses())
            "ChooseHouseScreen"
        else "RegisteringScreen"
    // The builder lambda's receiver is passed on as `this`, so registerLockGraph can add
    // destinations without being an extension on NavGraphBuilder.
    NavHost(
            navController = navController,
            startDestination = startDestination,
            modifier = modifier
    ) {
        registerLockGraph(
            registerLockViewModel,
            navController,
            onDismissSetup,
            onGetHelpPressed,
            onBackToBeginSetup,
            onCompleted,
            this
        )
    }
}

/**
 * Each forward step uses navigate, which pushes a new entry, so system back returns to the
 * previous screen; only CreateHouseScreen pops itself explicitly.
 */
private fun registerLockGraph(
    model: RegisterLockViewModel,
    controller: NavHostController,
    onDismissSetup: () -> Unit,
    onGetHelpPressed: (String?) -> Unit,
    onBackToBeginSetup: () -> Unit,
    onCompleted: (String) -> Unit,
    navHost: NavGraphBuilder
) {
    /*------------------------------------------------------ChoseHouseScreen-----------------------------------------------------------*/

    navHost.defaultTransitionComposable("ChooseHouseScreen") {
        // Collection pauses while the lifecycle is below STARTED, and the delegated value
        // recomposes this screen when the selected house or owned ids change.
        val viewState by model.viewState.collectAsStateWithLifecycle()
        // Labels are resolved here because stringResource is composable and cannot be called
        // inside the click lambdas that send them as analytics labels.
        val continueBtn = stringResource(id = R.string.continue_)
        val createNewHouse = stringResource(id = R.string.create_new_house)

        // The page-start event is logged in onCreate and the duration event in onDestroy, so the
        // timing covers the screen's lifecycle rather than each recomposition.
        DisposableEffectWithLifecycle(onCreate = {
            SetupDevicesFlowAnalytic.logEventPageStart(
                PageTracking.HOUSE_SELECT_PAGE,
                EventId.HOUSE_SELECT_PAGE
            )
        },
            onDestroy = {
                SetupDevicesFlowAnalytic.logEventPageDuration(
                    PageTracking.HOUSE_SELECT_PAGE,
                    EventId.HOUSE_SELECT_PAGE_DURATION
                )
            })
        // The current selection from the model is passed back so the screen can show which house
        // is already chosen.
        val selectedHouseId = viewState.houseId

        // Only houses whose id is in ownedHouseIds are offered; with houses A, B and C and owned
        // ids [A, C], the list shows A and C.
        ChooseHouseScreen(
            function = { houseList ->
                houseList.filter { house ->
                    viewState.ownedHouseIds.contains(house.houseId)
                }
            },
            continueWithHouse = { houseId, houseName ->
                model.updateSelectedHouse(houseId, houseName.orEmpty())
                controller.navigate("NameDeviceScreen")
            },
            navigateToCreateHouse = {
                SetupDevicesFlowAnalytic.logEventButtonClicked(
                    PageTracking.HOUSE_SELECT_PAGE,
                    EventId.HOUSE_SELECT_CREATE_NEW_HOUSE_CLICK,
                    createNewHouse
                )
                controller.navigate("CreateHouseScreen")
            },
            onQuitSetup = onDismissSetup,
            onBack = {
                SetupDevicesFlowAnalytic.logEventButtonClicked(
                    PageTracking.HOUSE_SELECT_PAGE,
                    SetupDevicesFlowAnalytic.generateEventButtonClicked(EventId.HOUSE_SELECT_QUIT_CLICK)
                )
            },
            onHouseNameSelected = { houseName ->
                val event = SetupDevicesFlowAnalytic.generateEventButtonClicked(EventId.HOUSE_SELECT_EXISTING_HOUSE_CLICK, null)
                event.houseName = houseName
                SetupDevicesFlowAnalytic.logEventButtonClicked(PageTracking.HOUSE_SELECT_PAGE, event)
            },
            onContinue = {
                SetupDevicesFlowAnalytic.logEventButtonClicked(PageTracking.HOUSE_SELECT_PAGE, EventId.HOUSE_SELECT_CONTINUE_CLICK, continueBtn)
            },
            houseId = selectedHouseId,
            quitDialogType = QuitConfirmationAlertDialog.Type.QuitDeviceSetupBeforeRegistration,
        )

        BackHandler {
        }
    }
    /*------------------------------------------------------CreateHouseScreen-----------------------------------------------------------*/

    navHost.defaultTransitionComposable("CreateHouseScreen") {

        // Used as the label of the save-click event below.
        val saveHouse = stringResource(id = R.string.save_house)

        // Same start and duration pairing as the house selection page, under the create-house page
        // ids.
        DisposableEffectWithLifecycle(onCreate = {
            SetupDevicesFlowAnalytic.logEventPageStart(
                PageTracking.CREATE_NEW_HOUSE_PAGE_LUWU,
                EventId.CREATE_NEW_HOUSE_PAGE_LUWU
            )
        },
        onDestroy = {
            SetupDevicesFlowAnalytic.logEventPageDuration(
                PageTracking.CREATE_NEW_HOUSE_PAGE_LUWU,
                EventId.CREATE_NEW_HOUSE_PAGE_DURATION_LUWU
            )
        })

        // On save the click is logged with the new house name, the model is given the new house
        // id, and the screen pops back to house selection instead of moving forward, so the user
        // confirms the house there.
        CreateHouseScreen(
            onHouseSaved = { houseId, houseName ->
                val event = SetupDevicesFlowAnalytic.generateEventButtonClicked(EventId.CREATE_NEW_HOUSE_SAVE_CLICK, saveHouse)
                event.houseName = houseName
                SetupDevicesFlowAnalytic.logEventButtonClicked(PageTracking.CREATE_NEW_HOUSE_PAGE_LUWU, event)
                model.updateCreatedHouse(houseId)
                controller.popBackStack()
            },
            onBackPressed = {
                SetupDevicesFlowAnalytic.logEventButtonClicked(
                    PageTracking.CREATE_NEW_HOUSE_PAGE_LUWU,
                    SetupDevicesFlowAnalytic.generateEventButtonClicked(EventId.CREATE_NEW_HOUSE_BACK_CLICK)
                )
                controller.popBackStack() },
            onAttemptQuitRegistrationClicked = {
                SetupDevicesFlowAnalytic.logEventButtonClicked(
                    PageTracking.CREATE_NEW_HOUSE_PAGE_LUWU,
                    SetupDevicesFlowAnalytic.generateEventButtonClicked(EventId.CREATE_NEW_HOUSE_QUIT_CLICK)
                )
                onDismissSetup()
            },
            dialogType = QuitConfirmationAlertDialog.Type.QuitDeviceSetupBeforeRegistration)
    }
    /*------------------------------------------------------NameDevice-----------------------------------------------------------*/
    navHost.defaultTransitionComposable("NameDeviceScreen") {
        val viewState by model.viewState.collectAsStateWithLifecycle()
        // remember keeps the quit-dialog flag for as long as this destination stays in
        // composition; it starts hidden and is only raised by the trailing button.
        val dialogState = remember { mutableStateOf(false) }
        DisposableEffectWithLifecycle(
            onCreate = {
                SetupDevicesFlowAnalytic.logEventPageStart(
                    PageTracking.NAME_DEVICE_PAGE,
                    EventId.NAME_DEVICE_PAGE
                )
            }, onDestroy = {
                SetupDevicesFlowAnalytic.logEventPageDuration(
                    PageTracking.NAME_DEVICE_PAGE,
                    EventId.NAME_DEVICE_PAGE_DURATION
                )
            }
        )
        val continueBtn = stringResource(id = R.string.continue_button)
        val nameDeviceText = stringResource(id = R.string.name_you_lock)
        // Names already used by locks are passed as existingNames so the input screen can check a
        // new name against them.
        val invalidNameList = viewState.lockNames
        val hintText = stringResource(id = R.string.name_input_hint)
        val duplicateNameText = stringResource(id = R.string.name_already_exists)

        // The name is stored in the model before navigating, so it is set by the time the house
        // check and registration run.
        NameInputScreen(
            title = nameDeviceText,
            existingNames = invalidNameList,
            primaryButtonText = continueBtn,
            onPrimaryButtonClicked = { lockName ->
                SetupDevicesFlowAnalytic.logEventButtonClicked(
                    PageTracking.NAME_DEVICE_PAGE,
                    EventId.NAME_DEVICE_CONTINUE_CLICK,
                    continueBtn
                )
                model.updateLockName(lockName)
                controller.navigate("CheckingHouseScreen")
            },
            onBackPressed = {
                SetupDevicesFlowAnalytic.logEventButtonClicked(
                    PageTracking.NAME_DEVICE_PAGE,
                    SetupDevicesFlowAnalytic.generateEventButtonClicked(EventId.NAME_DEVICE_BACK_CLICK)
                )
            },
            onTrailingClick = {
                SetupDevicesFlowAnalytic.logEventButtonClicked(
                    PageTracking.NAME_DEVICE_PAGE,
                    SetupDevicesFlowAnalytic.generateEventButtonClicked(EventId.NAME_DEVICE_QUIT_CLICK)
                )
                dialogState.value = true
            }
        )
        // While the flag is true the quit confirmation shows; cancel clears the flag, and quit
        // calls onDismissSetup directly with no extra analytics event.
        if (dialogState.value) {
           QuitConfirmationAlertDialog.Compose(
               type = QuitConfirmationAlertDialog.Type.QuitDeviceSetupBeforeRegistration,
               onCancel = {
                   dialogState.value = false
               },
               onQuit = onDismissSetup
           )
        }
    }
    /*------------------------------------------------------CheckingHouseScreen-----------------------------------------------------------*/
    navHost.defaultTransitionComposable("CheckingHouseScreen") {
        val viewState by model.viewState.collectAsStateWithLifecycle()
        val selectedHouseId = viewState.houseId

        val productImageUrl = viewState.productImageUrl

        // The house check decides the next step from the owners it reports: for example, two
        // owners are stored and lead to SelectOwnersScreen, while an empty result goes straight to
        // RegisteringScreen with no owner list set here.
        CheckingHouseScreen(houseId = selectedHouseId,
            productImageUrl = productImageUrl,
            onCompleted = { owners ->
                if (owners.isNotEmpty()) {
                    model.setOwnerList(owners.toList())
                    controller.navigate("SelectOwnersScreen")
                } else {
                    controller.navigate("RegisteringScreen")
                }
            })
    }
    /*------------------------------------------------------SelectOwnersScreen-----------------------------------------------------------*/
    navHost.defaultTransitionComposable("SelectOwnersScreen") {

        // Label for the continue event when at least one owner is chosen.
        val continueBtn = stringResource(id = R.string.continue_)

        // Label for the skip event when no owner is chosen.
        val continueAsGuest = stringResource(id = R.string.continue_as_guest)

        // Same start and duration pairing, under the add-user page ids.
        DisposableEffectWithLifecycle(
            onCreate = {
                SetupDevicesFlowAnalytic.logEventPageStart(
                    PageTracking.ADD_USER_PAGE, EventId.ADD_USER_PAGE
                )
            },
            onDestroy = {
                SetupDevicesFlowAnalytic.logEventPageDuration(
                    PageTracking.ADD_USER_PAGE, EventId.ADD_USER_PAGE_DURATION
                )
            }
        )

        // Reading .value during composition still subscribes this screen to viewState, so the list
        // updates when setOwnerList changes the owners.
        val ownerList: List<UserModel> = model
            .viewState
            .collectAsStateWithLifecycle().value
            .owners

        // Continue always stores the chosen owners and goes to RegisteringScreen; only the logged
        // event differs, by whether the selection is empty.
        DeviceSetupSelectOwnersScreen(
            users = ownerList,
            onDismissSetup = onDismissSetup,
            onClose = {
                SetupDevicesFlowAnalytic.logEventButtonClicked(
                    PageTracking.ADD_USER_PAGE,
                    SetupDevicesFlowAnalytic.generateEventButtonClicked(EventId.ADD_USER_QUIT_CLICK)
                )
            },
            onContinue = { owners ->
                if (owners.isEmpty()) {
                    // An empty selection is logged as a skip, with the continue-as-guest label.
                    SetupDevicesFlowAnalytic.logEventButtonClicked(
                        PageTracking.ADD_USER_PAGE,
                        EventId.ADD_USER_SKIP_FOR_NOW_CLICK,
                        continueAsGuest
                    )
                } else {
                    // A non-empty selection is logged with owners joined by joinToString's default
                    // ", " separator, each owner written by its toString.
                    SetupDevicesFlowAnalytic.logEventButtonClicked(
                        PageTracking.ADD_USER_PAGE,
                        SetupDevicesFlowAnalytic.generateEventButtonClicked(EventId.ADD_USER_CONTINUE_CLICK, continueBtn)
                            .also { event ->
                                event.guestList = owners.joinToString()
                            }
                    )
                }
                model.updateSelectedOwners(owners)
                controller.navigate("RegisteringScreen")
            },
            type = QuitConfirmationAlertDialog.Type.QuitDeviceSetupBeforeRegistration
        )
    }
    /*------------------------------------------------------RegisteringScreen-----------------------------------------------------------*/
    navHost.defaultTransitionComposable("RegisteringScreen") {

        // The registering screen receives the model and the outward callbacks for help, going back
        // to the setup start and completion; none of these three is used by any other destination.
        LockRegisteringScreen(
            registerLockViewModel = model,
            onDismissSetup = onDismissSetup,
            onGetHelpPressed = onGetHelpPressed,
            onBackToBeginSetup = onBackToBeginSetup,
            onCompleted = onCompleted
        )
    }
}
