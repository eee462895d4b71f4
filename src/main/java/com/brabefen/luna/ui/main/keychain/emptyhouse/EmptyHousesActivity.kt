/*
 * Shows the empty-houses Compose screen in its own activity, wiring a Hilt-built view model that
 * starts from a default UI state, passing the window's status bar color, and finishing the
 * activity on back navigation.
 */
package com.brabefen.luna.ui.main.keychain.emptyhouse

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

@AndroidEntryPoint
class EmptyHousesActivity : ComponentActivity() {

    /**
     * The view model is created lazily on first access and kept across configuration changes, so
     * the factory and its initial state are used only at first creation.
     */
    private val viewModel: EmptyHousesViewModel by viewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<EmptyHouseViewModelFactory> {
                it.create(EmptyHousesViewModel.EmptyHousesUiState())
            }
        }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            EmptyHousesScreen(
                viewModel = viewModel,
                statusBarColor = window.statusBarColor,
                onNavigateBack = { finish() },
            )
        }
    }

    companion object {

        /**
         * The intent carries no extras.
         */
        fun createIntent(context: Context): Intent = Intent(context, EmptyHousesActivity::class.java)
    }
}
