/*
 * Hosts the favourite-devices Compose screen, whose back action finishes the activity;
 * createIntent stores the house id under the same extra key as the all-devices activity.
 */
package com.brabefen.luna.main.house.favorite.devicelist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class FavoriteDevicesActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // enableEdgeToEdge runs before super.onCreate, in the same order as the all-devices
        // activity, so both screens set up the window alike.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        setContent {
            FavoriteDevicesScreen(
                onBackAction = ::finish
            )
        }
    }

    companion object {
        fun createIntent(context: Context, houseId: String): Intent =
            Intent(context, FavoriteDevicesActivity::class.java)
                .putExtra("com.brabefen.house_extras_key", houseId)
    }
}
