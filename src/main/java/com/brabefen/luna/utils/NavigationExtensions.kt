package com.brabefen.luna.utils

import androidx.navigation.NavController

/** Goes to [route], taking [popUpToRoute] and everything above it off the back stack. */
fun NavController.navigateWithPopUp(route: String, popUpToRoute: String) {
    navigate(route) {
        popUpTo(popUpToRoute) { inclusive = true }
    }
}

fun navigateWithPopUp(navController: NavController, route: String, popUpToRoute: String) =
    navController.navigateWithPopUp(route, popUpToRoute)
