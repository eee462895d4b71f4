package com.brabefen.luna.orchestra.v1.request.screens

import androidx.navigation.NavController

/** A navigation destination known by its route path. */
interface Routeable {
    val path: String
}

/** Navigates to [route] by its path. */
fun NavController.navigate(route: Routeable) = navigate(route.path)
