/*
 * Hosts the video streaming subscription flow as a Hilt-injected Compose activity. It reads a
 * first-time flag and a lock id from its launching intent, then sets a MainTheme content tree that
 * receives the activity itself. The navigation content classes call getLockId() and finish() on
 * it, and createIntent builds the intent that supplies both extras.
 */
package com.brabefen.luna.settings.subscriptions

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import com.brabefen.luna.settings.subscriptions.utils.WechatPaymentHelper
import com.brabefen.luna.settings.subscriptions.vm.PaymentCheckoutScreenViewModel
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class VideoStreamingSubscriptionActivity : ComponentActivity() {

    @Inject
    lateinit var wechatPaymentHelper: WechatPaymentHelper

    /**
     * This property is not injected, so it must be assigned before any read, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var paymentCheckoutScreenViewModel: PaymentCheckoutScreenViewModel

    private val firstTimeEnterSubscription: Boolean by lazy {
        intent.getBooleanExtra(
            EXTRA_IS_FIRST_TIME_ENTER_SUBSCRIPTION_PAGE,
            false
        )
    }

    /**
     * The intent extra is read lazily on first access, and a missing lock id becomes an empty
     * string rather than null.
     */
    val lockId: String by lazy {
        intent.getStringExtra("com.brabefen.lock_extras_key") ?: ""
    }

    internal fun getLockId(): String = lockId

    fun isFirstTimeEnterSubscription(): Boolean = firstTimeEnterSubscription

    override fun onCreate(savedInstanceState: Bundle?) {
        // Enable edge-to-edge
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            MainTheme {
                MainThemeContent(this@VideoStreamingSubscriptionActivity)
            }
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(VideoStreamingSubscriptionActivity::class.java.simpleName)
        private const val EXTRA_IS_FIRST_TIME_ENTER_SUBSCRIPTION_PAGE = "vs:is_firsttime_enter_subscription_key"
        const val SUBSCRIPTION_REQUEST = 100001

        /**
         * JvmStatic lets Java callers reach createIntent without the Companion qualifier. The lock
         * key written here must match the one lockId reads.
         */
        @JvmStatic
        fun createIntent(context: Context?, isFirstTimeEnterSubscription: Boolean, lockId: String): Intent =
            Intent(context, VideoStreamingSubscriptionActivity::class.java)
                .putExtra(EXTRA_IS_FIRST_TIME_ENTER_SUBSCRIPTION_PAGE, isFirstTimeEnterSubscription)
                .putExtra("com.brabefen.lock_extras_key", lockId)
    }
}
