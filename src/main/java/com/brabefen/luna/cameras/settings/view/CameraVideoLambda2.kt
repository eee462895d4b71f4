package com.brabefen.luna.cameras.settings.view

import androidx.compose.material.Surface
import androidx.compose.runtime.Composable

@Composable
fun CameraVideoLambda2() {
    // Surface supplies the Material background and content colour behind the column.
    Surface {
        CameraVideoLambda1()
    }
}
