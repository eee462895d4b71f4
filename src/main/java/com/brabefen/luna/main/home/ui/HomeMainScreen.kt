/*
 * Shows a single placeholder "Hello World" text inside a box.
 */
package com.brabefen.luna.main.home.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

@Composable
fun HomeMainScreen() {
    Box {
        Text("Hello World")
    }
}
