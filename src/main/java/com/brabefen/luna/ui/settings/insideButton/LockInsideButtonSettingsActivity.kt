/*
 * Shows the inside-button setting screen in Compose for one lock. createIntent puts the lock id in
 * the intent, and the view model is built from that id through the assisted factory. onCreate
 * initializes the view model before setting the content, and back navigation finishes the
 * activity.
 */
package com.brabefen.luna.ui.settings.insideButton

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.brabefen.luna.ui.settings.insideButton.view.InsideButtonSettingScreen
import com.brabefen.luna.ui.settings.insideButton.viewModel.InsideButtonSettingViewModel
import com.brabefen.luna.ui.settings.insideButton.viewModel.InsideButtonSettingViewModelFactory
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

/** The lock's inside-button setting, for the lock the intent names. */
@AndroidEntryPoint
class LockInsideButtonSettingsActivity : AppCompatActivity() {

    /**
     * Lazy, so the intent is read only on first use; a missing extra gives an empty id.
     */
    private val lockId: String by lazy { intent.getStringExtra(LOCK_ID_KEY) ?: "" }

    internal val viewModel: InsideButtonSettingViewModel by viewModels(extrasProducer = {
        defaultViewModelCreationExtras.withCreationCallback<InsideButtonSettingViewModelFactory> { factory ->
            factory.create(lockId)
        }
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs on every onCreate, including after a configuration change, while the view
        // model itself is kept across that change.
        viewModel.initialize()
        setContent {
            MainTheme {
                InsideButtonSettingScreen(viewModel = viewModel, onNavigationBack = ::finish)
            }
        }
    }

    companion object {
        private const val LOCK_ID_KEY = "com.brabefen.lock_extras_key"

        @JvmStatic
        fun createIntent(context: Context, lockId: String): Intent =
            Intent(context, LockInsideButtonSettingsActivity::class.java).putExtra(LOCK_ID_KEY, lockId)
    }
}
