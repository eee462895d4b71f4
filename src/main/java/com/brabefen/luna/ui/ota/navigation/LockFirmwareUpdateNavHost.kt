/*
 * Hosts the navigation graph for a firmware update flow with four destinations: info, check,
 * update and up-to-date. The info, check and update screens get the same view model instance, so
 * they share its state as the user moves between them. Each screen's callbacks either call that
 * view model and then push the next route, or leave through one of the caller's close callbacks.
 * Forward and pop moves all use the same horizontal slide helpers.
 */
package com.brabefen.luna.ui.ota.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController

import com.brabefen.luna.ui.animation.defaultHorizontalEnterTransition
import com.brabefen.luna.ui.animation.defaultHorizontalExitTransition
import com.brabefen.luna.ui.ota.LockFirmwareUpdateViewModel

/**
 * startDestination defaults to the info route, and passing another route skips the earlier steps.
 * The controller is remembered across recompositions unless the caller passes one in.
 */
@Composable
fun LockFirmwareUpdateNavHost(
    onClose: () -> Unit,
    onPopBackStackOrClose: () -> Unit,
    modifier: Modifier = Modifier,
    controller: NavHostController = rememberNavController(),
    startDestination: Any = LockFirmwareInfoRoute,
    viewModel: LockFirmwareUpdateViewModel,
) {
    // Each transition lambda hands its own scope to a helper.
    NavHost(
        modifier = modifier,
        navController = controller,
        startDestination = startDestination,
        enterTransition = {
            createEnterTransition(this)
        },
        exitTransition = {
            createExitTransition(this)
        },
        popEnterTransition = {
            createPopEnterTransition(this)
        },
        popExitTransition = {
            createPopExitTransition(this)
        },
        builder = {
            buildNavGraph(
                onClose,
                viewModel,
                onPopBackStackOrClose,
                controller,
                this
            )
        }
    )
}

private fun AnimatedContentTransitionScope<NavBackStackEntry>.createEnterTransition(
    scope: AnimatedContentTransitionScope<NavBackStackEntry>
): EnterTransition = scope.defaultHorizontalEnterTransition()

private fun AnimatedContentTransitionScope<NavBackStackEntry>.createExitTransition(
    scope: AnimatedContentTransitionScope<NavBackStackEntry>
): ExitTransition = scope.defaultHorizontalExitTransition()

/**
 * Pop transitions call the same slide helpers with true, while forward transitions use the
 * helpers' default argument.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.createPopEnterTransition(
    scope: AnimatedContentTransitionScope<NavBackStackEntry>
): EnterTransition = scope.defaultHorizontalEnterTransition(true)

private fun AnimatedContentTransitionScope<NavBackStackEntry>.createPopExitTransition(
    scope: AnimatedContentTransitionScope<NavBackStackEntry>
): ExitTransition = scope.defaultHorizontalExitTransition(true)

/**
 * The info screen's back action uses onClose. Every later screen uses onPopBackStackOrClose to
 * close, defer or finish.
 */
private fun buildNavGraph(
    onClose: () -> Unit,
    viewModel: LockFirmwareUpdateViewModel,
    onPopBackStackOrClose: () -> Unit,
    controller: NavHostController,
    builder: NavGraphBuilder
) {
    builder.lockFirmwareInfoScreen(
        onCheckForUpdate = { recheckAndNavigate(controller, viewModel) },
        onBack = onClose,
        viewModel = viewModel
    )
    // An up-to-date result and a running update lead to different routes. Installing and updating
    // both ask the view model to trigger the update before the update route is pushed.
    builder.lockFirmwareCheckScreen(
        onClose = onPopBackStackOrClose,
        onLater = onPopBackStackOrClose,
        onInstallUpdates = { startUpdateAndNavigateFromCheck(viewModel, controller) },
        onUpToDate = controller::navigateToLockFirmwareUpToDate,
        onUpdating = { startUpdateAndNavigate(viewModel, controller) },
        viewModel = viewModel
    )
    builder.lockFirmwareUpdateScreen(
        onUpToDate = controller::navigateToLockFirmwareUpToDate,
        onClose = onPopBackStackOrClose,
        viewModel = viewModel
    )
    builder.lockFirmwareUpToDateScreen(onComplete = onPopBackStackOrClose)
}

/**
 * Asks the view model to trigger the update or get its result, then pushes the update route.
 */
private fun startUpdateAndNavigate(
    viewModel: LockFirmwareUpdateViewModel,
    controller: NavHostController
) {
    viewModel.triggerFirmwareUpdateOrGetResult()
    controller.navigateToLockFirmwareUpdate()
}

/**
 * Pushes the check route before asking for a recheck, so the check screen is already on the stack
 * when the recheck starts.
 */
private fun recheckAndNavigate(
    controller: NavHostController,
    viewModel: LockFirmwareUpdateViewModel
) {
    controller.navigateToLockFirmwareCheck()
    viewModel.recheckFirmware()
}

/**
 * Makes the same two calls in the same order as startUpdateAndNavigate and is wired to the install
 * action.
 */
private fun startUpdateAndNavigateFromCheck(
    viewModel: LockFirmwareUpdateViewModel,
    controller: NavHostController
) {
    viewModel.triggerFirmwareUpdateOrGetResult()
    controller.navigateToLockFirmwareUpdate()
}
