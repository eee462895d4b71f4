/*
 * Shows the compatible locks grouped under their house names, lets the user tick one, and hands
 * its ID to the view model when Continue is pressed. The screen observes the view model's
 * viewState LiveData, and each new Success or Failure result goes once to handleViewState or
 * onLockLoadFailed. Those helpers either fill the remembered lock list and preselection or
 * navigate to the error route. The list redraws from that remembered state, and the row taps and
 * Continue all read the same selectedLockId, so the preselected lock is sent if the user ticks
 * nothing.
 */
package com.brabefen.luna.keypads.connectToLock.views

import android.annotation.SuppressLint
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import com.brabefen.luna.keypads.connectToLock.viewModels.KeypadConnectToLockViewModel
import com.brabefen.luna.model.Lock
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroHeaderSmallText
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.theme.MainTheme
import org.slf4j.Logger

/**
 * All selection state lives in remember blocks here, so it survives recomposition but starts over
 * if the screen leaves composition. Only the two load helpers below use navController, and
 * quitting is left to onQuitClicked.
 */
@SuppressLint("UnusedMaterialScaffoldPaddingParameter")
@Composable
fun SelectLockScreen(
    viewModel: KeypadConnectToLockViewModel,
    onQuitClicked: () -> Unit,
    onContinueButtonClicked: () -> Unit,
    navController: NavController,
    LOG: Logger
) {

    val lockSelected = remember { mutableStateOf(false) }
    // Stays empty until handleViewState preselects the first lock or the user taps a row. Continue
    // passes whatever it holds to setSelectedLock.
    val selectedLockId = remember { mutableStateOf("") }
    val selectedLockName = remember { mutableStateOf("") }
    // Holds the full list from the latest CompatibleLocksFound result, and every house section
    // filters it.
    val locks = remember { mutableStateOf<List<Lock>>(listOf()) }
    // Distinct house names in first-seen order, which sets the order of the header sections.
    val houseNames = remember { mutableStateOf<List<String>>(listOf()) }

    // observeAsState yields null until the LiveData has a value, so neither branch of the effect
    // runs before the first result.
    val viewState by viewModel.viewState.observeAsState()
    // A delegated property can't be smart cast, so this local copy is what lets the is checks
    // below narrow the type.
    val notNullViewState = viewState
    // The effect is keyed on the observed result, so it restarts only when that result changes and
    // not on other recompositions.
    LaunchedEffect(notNullViewState) {
        if (notNullViewState is ViewModelResult.Success) {
            // This runs once per Success result, not on every composition pass. It writes the
            // lock list and the preselection back into the remembered state.
            handleViewState(LOG, navController, locks, houseNames, selectedLockId, selectedLockName, notNullViewState.value)
        } else if (notNullViewState is ViewModelResult.Failure) {
            // This also runs once per Failure result, so the navigation is issued once.
            onLockLoadFailed(LOG, navController, notNullViewState.error)
        }
    }

    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(
                topBar = {
                    TopAppBar(
                        title = {},
                        navigationIcon = {
                            IconButton(onClick = onQuitClicked) {
                                Icon(imageVector = Icons.Filled.Close, contentDescription = null)
                            }
                        }
                    )
                }
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    // weight(1f) gives the list only the height left over by the button, which
                    // keeps Continue pinned at the bottom while the list scrolls.
                    LazyColumn(modifier = Modifier.weight(1f)) {
                        item {
                            PelneTroParagraphMediumText(
                                modifier = Modifier.padding(
                                    start = MainTheme.dimens.spacing16,
                                    end = MainTheme.dimens.spacing16,
                                    bottom = MainTheme.dimens.spacing20
                                ),
                                text = stringResource(id = viewModel.selectLockScreenDescription)
                            )
                        }
                        // Locks are listed under a header for the house they belong to.
                        houseNames.value.forEach { houseName ->
                            item {
                                // Emitted once per house before its locks. For locks in houses A,
                                // B, A, houseNames is [A, B], so header A is followed by two rows
                                // and header B by one.
                                PelneTroHeaderSmallText(
                                    modifier = Modifier.padding(
                                        horizontal = MainTheme.dimens.spacing16
                                    ),
                                    text = houseName
                                )
                            }
                            // Each lock matches exactly one header, its own houseName, so no lock
                            // is listed twice; every house costs one pass over all locks.
                            items(locks.value.filter { lock -> lock.houseName == houseName }) { lock ->
                                val lockId = lock.ID
                                // The checked state is derived by comparing against
                                // selectedLockId, which gives single-choice behaviour. Selecting
                                // one row unticks the others, and tapping a ticked row leaves it
                                // ticked because nothing clears the ID.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .toggleable(
                                            value = selectedLockId.value == lockId,
                                            onValueChange = {
                                                lockSelected.value = true
                                                selectedLockId.value = lockId
                                                selectedLockName.value = lockId
                                            }
                                        ),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Writes the same three values as the row's toggleable, so
                                    // tapping the box or the rest of the row has the same effect.
                                    Checkbox(
                                        checked = selectedLockId.value == lockId,
                                        onCheckedChange = {
                                            lockSelected.value = true
                                            selectedLockId.value = lockId
                                            selectedLockName.value = lockId
                                        }
                                    )
                                    // orEmpty shows a blank label for a lock whose name is null
                                    // instead of failing.
                                    PelneTroParagraphMediumText(text = lock.name.orEmpty())
                                }
                            }
                        }
                    }
                    // The ticked lock becomes the view model's selected lock before the
                    // connection starts.
                    Button(
                        onClick = {
                            viewModel.setSelectedLock(selectedLockId.value)
                            onContinueButtonClicked()
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(MainTheme.dimens.spacing16)
                    ) {
                        Text(text = "Continue")
                    }
                }
            }
        }
    }
}

/**
 * Reached only from the Failure branch of the effect. It logs the error's localized message and
 * opens the error screen by its route string.
 */
private fun onLockLoadFailed(logger: Logger, navController: NavController, error: ViewModelException) {
    logger.error("Error No Lock Found to connect Keypad This is an invalid state due to ${error.localizedMessage}")
    navController.navigate("ErrorConnectingKeypadToLockRoute")
}

/**
 * Only CompatibleLocksFound fills the list. Any other ViewState carried by a Success is logged as
 * invalid and sent to the same error route as a Failure.
 */
private fun handleViewState(
    logger: Logger,
    navController: NavController,
    locks: MutableState<List<Lock>>,
    houseNames: MutableState<List<String>>,
    selectedLockId: MutableState<String>,
    selectedLockName: MutableState<String>,
    state: KeypadConnectToLockViewModel.ViewState
) {
    if (state is KeypadConnectToLockViewModel.ViewState.CompatibleLocksFound) {
        locks.value = state.list
        // distinct keeps the first occurrence of each name, so house order follows the order of
        // the locks in the list.
        houseNames.value = locks.value.map { lock -> lock.houseName }.distinct()
        // Preselects the first lock so Continue has an ID without a tap. For an empty list,
        // firstOrNull gives null, so only the error is logged and any earlier selection stays as
        // it was.
        locks.value.firstOrNull()?.let {
            selectedLockId.value = it.ID
            selectedLockName.value = it.ID
        } ?: logger.error("The first compatible lock is null")
    } else {
        logger.error("Error No Lock Found to connect Keypad This is an invalid state")
        // Uses the same route string as onLockLoadFailed, so both kinds of failed load end on one
        // error screen.
        navController.navigate("ErrorConnectingKeypadToLockRoute")
    }
}
