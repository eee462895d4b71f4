/*
 * Hosts the all-devices Compose screen: createIntent packs a house id into the launch intent, and
 * onCreate gives AllDevicesScreen a Hilt-scoped view model and finish as its back action.
 */
package com.brabefen.luna.main.house.devices

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.hilt.navigation.compose.hiltViewModel
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class AllDevicesActivity : ComponentActivity() {

    companion object {
        /**
         * The house id is stored under the same extra key that FavoriteDevicesActivity uses, so
         * one reader of that key serves both screens.
         */
        fun createIntent(context: Context, houseId: String): Intent =
            Intent(context, AllDevicesActivity::class.java)
                .putExtra("com.brabefen.house_extras_key", houseId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        setContent {
            val viewModel = hiltViewModel<AllDevicesViewModel>()

            AllDevicesScreen(
                viewModel = viewModel,
                onNavigateBack = ::finish
            ) {
                // Bottom action selections are ignored here.
            }
        }
    }
}
