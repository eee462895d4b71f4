/*
 * Runs a two-screen Compose navigation flow for one house's cloud videos. The cloud video screen
 * is the start destination, and its get-help action pushes a contact-us screen that pops back to
 * it. The house id reaches the activity through an intent extra set by createIntent, so both must
 * use the same key string.
 */
package com.brabefen.luna.settings.subscriptions

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.settings.subscriptions.navigation.SubscriptionContactUs
import com.brabefen.luna.settings.subscriptions.navigation.VideoStreamingCloudVideos
import com.brabefen.luna.settings.subscriptions.ui.CloudVideoActivityScreen
import com.brabefen.luna.settings.subscriptions.ui.SubscriptionContactUsScreen
import com.brabefen.luna.settings.subscriptions.vm.CloudVideoActivityViewModel
import com.brabefen.luna.ui.animation.defaultHorizontalEnterTransition
import com.brabefen.luna.ui.animation.defaultHorizontalExitTransition
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class VideoStreamingCloudVideoActivity : TrackScreenActivity() {

    /**
     * Read lazily on first use, while the content is set, and a missing or null extra becomes an
     * empty string.
     */
    private val houseId: String by lazy {
        intent.getStringExtra("com.brabefen.house_extras_key") ?: ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate and before any content is set.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            MainTheme {
                val controller = rememberNavController()
                // The house id is carried in the start route object, so the first screen's route
                // holds it from the start.
                NavHost(
                    navController = controller,
                    startDestination = VideoStreamingCloudVideos(houseId),
                    enterTransition = { defaultHorizontalEnterTransition() },
                    exitTransition = { defaultHorizontalExitTransition() },
                    popEnterTransition = { defaultHorizontalEnterTransition(isPopTransition = true) },
                    popExitTransition = { defaultHorizontalExitTransition(isPopTransition = true) },
                ) {
                    composable<VideoStreamingCloudVideos> {
                        val viewModel = hiltViewModel<CloudVideoActivityViewModel>()
                        // Back and finish both close the whole activity, because this start
                        // destination has nothing beneath it on the back stack.
                        CloudVideoActivityScreen(
                            onBackPressed = this@VideoStreamingCloudVideoActivity::finish,
                            finish = this@VideoStreamingCloudVideoActivity::finish,
                            onGetHelp = { controller.navigate(route = SubscriptionContactUs) },
                            viewModel = viewModel,
                        )
                    }
                    composable<SubscriptionContactUs> {
                        // The callback pops this screen, which returns to the cloud video screen
                        // that pushed it.
                        SubscriptionContactUsScreen {
                            controller.popBackStack()
                        }
                    }
                }
            }
        }
    }

    companion object{
        @Suppress("PrivatePropertyName")
        private val LOGGER = LoggerFactory.getLogger(VideoStreamingCloudVideoActivity::class.java.simpleName)

        /**
         * JvmStatic lets Java callers call createIntent on the class itself, and a null house id
         * is later read back as an empty string.
         */
        @JvmStatic
        fun createIntent(context: Context?, houseId: String?): Intent {
            return Intent(context, VideoStreamingCloudVideoActivity::class.java).apply {
                putExtra("com.brabefen.house_extras_key", houseId)
            }
        }
    }
}
