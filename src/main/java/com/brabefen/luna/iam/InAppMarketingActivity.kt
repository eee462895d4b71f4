/*
 * Hosts a Compose screen inside a view-binding layout and feeds it state from two view models.
 * onCreate builds the composition once, collecting the consent and campaign flows, while onResume
 * asks both view models to fetch again whenever the screen returns to the foreground.
 * openAppConsents and openUrl leave the screen by launching other activities.
 */
package com.brabefen.luna.iam

import androidx.appcompat.app.AppCompatActivity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.databinding.ActivityInAppMarketingBinding
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import dagger.hilt.android.AndroidEntryPoint
import org.slf4j.Logger
import org.slf4j.LoggerFactory

// An activity that shows the user's in-app marketing campaigns.

@AndroidEntryPoint
class InAppMarketingActivity : AppCompatActivity() {

    companion object {
        val logger: Logger = LoggerFactory.getLogger(InAppMarketingActivity::class.java.simpleName)
        /**
         * Callers start this screen through this intent, which carries no extras.
         */
        fun createIntent(context: Context): Intent = Intent(context, InAppMarketingActivity::class.java)
    }

    lateinit var binding: ActivityInAppMarketingBinding
    val inAppMarketingViewModel by viewModels<InAppMarketingViewModel>()
    val appConsentsViewModel by viewModels<AppConsentsViewModel>()

    fun openAppConsents() {
        startActivity(AppConsentsActivity.createIntent(this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityInAppMarketingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.inAppMarketingComposeView.setContent {
            val approvedConsentsResult by appConsentsViewModel.approvedConsents.collectAsStateWithLifecycle()
            // Ready is shown only until the flow first emits, and collection pauses while the
            // lifecycle is below STARTED.
            val inAppMarketingState by inAppMarketingViewModel.networkResultState.collectAsStateWithLifecycle(
                NetworkState.Ready
            )
            val navController = rememberNavController()
            // The graph has a single LIST route, so the start destination must match that string
            // exactly.
            NavHost(navController = navController, startDestination = "LIST") {
                defaultTransitionComposable(
                    "LIST",
                    content = inAppMarketingContent(this@InAppMarketingActivity, approvedConsentsResult, inAppMarketingState)
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Fetching here rather than in onCreate refreshes both lists after returning, for example
        // from the consents screen.
        inAppMarketingViewModel.fetchCampaigns()
        appConsentsViewModel.fetchConsents()
    }

    // Opens the given URL in an external viewer; failures are only logged.
    fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        // startActivity throws when no installed app can handle the URL, so the failure is caught
        // here.
        try {
            startActivity(intent)
        } catch (e: Exception) {
            logger.error("Failed to open URL: $url", e)
        }
    }
}
