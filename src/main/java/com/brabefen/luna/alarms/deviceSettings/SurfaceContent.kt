/*
 * Gives the mode settings screen a full-size Surface background, then passes the controller, load
 * result and fragment unchanged to ScaffoldContent.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.utils.viewmodel.ViewModelResult

internal class SurfaceContent(
        private val controller: NavHostController,
        private val result: State<ViewModelResult<List<SecurityArea>>>,
        private val fragment: AlarmHubSettingsFragment
) {

    @Composable
    fun Content() {
        Surface(modifier = Modifier.fillMaxSize()) {
            ScaffoldContent(controller, result, fragment).Content()
        }
    }
}
