/*
 * Hosts the linked-account settings flow as a Compose navigation graph with a list screen and a
 * description screen. A single LinkedAccountListViewModel, obtained during composition, is shared
 * by both destinations. The list screen uses it to start Google or WeChat linking, and backing out
 * of the description screen asks it to refetch the platform list first. A successful delink leads
 * to onboarding through an observed intent, while creating a password hands off to
 * UpdatePasswordActivity and finishes this activity.
 */
package com.brabefen.luna.ui.settings.user.linkedAccount

import androidx.activity.ComponentActivity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Observer
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.onboard.SetupOnboardHelper
import com.brabefen.luna.ui.animation.defaultHorizontalEnterTransition
import com.brabefen.luna.ui.animation.defaultHorizontalExitTransition
import com.brabefen.luna.ui.settings.user.linkedAccount.model.LinkedAccountModel
import com.brabefen.luna.ui.settings.user.linkedAccount.navigation.LinkedAccountNavigation
import com.brabefen.luna.ui.settings.user.linkedAccount.viewmodel.LinkedAccountListViewModel
import com.brabefen.luna.ui.settings.user.password.UpdatePasswordActivity
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.utils.serializableNavType
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint
import java.lang.ref.WeakReference
import javax.inject.Inject
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.reflect.typeOf

@AndroidEntryPoint
class LinkedAccountActivity : ComponentActivity() {
    /**
     * Assigned only inside setContent, so linkToWeChat and linkToGoogle throw
     * UninitializedPropertyAccessException if called before the first composition.
     */
    private lateinit var linkedAccountListViewModel: LinkedAccountListViewModel

    @Inject
    lateinit var setupOnboardHelper: SetupOnboardHelper

    fun goToOnboard() {
        // Every intent the observed source emits is started, and then this activity is finished so
        // it does not remain under the new screen.
        val startAndFinish = { intent: Intent -> this.startActivity(intent).also { this.finish() } }
        val observer = Observer(startAndFinish)
        // Observing with this activity as lifecycle owner stops delivery once the activity is
        // destroyed.
        LunaIntents.clearActivityStackToOnBoardingIntent(this, setupOnboardHelper).observe(this, observer)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            val navController = rememberNavController()
            // Called outside NavHost, so the view model is scoped to the activity rather than to a
            // back stack entry, and both destinations share one instance across recompositions.
            linkedAccountListViewModel = hiltViewModel()

            MainTheme {
                NavHost(
                    navController = navController,
                    startDestination = LinkedAccountNavigation.ListScreen,
                    enterTransition = { defaultHorizontalEnterTransition() },
                    exitTransition = { defaultHorizontalExitTransition() },
                    popEnterTransition = { defaultHorizontalEnterTransition(isPopTransition = true) },
                    popExitTransition = { defaultHorizontalExitTransition(isPopTransition = true) },
                ) {
                    composable<LinkedAccountNavigation.ListScreen> {
                        LinkedAccountListScreen(
                            linkedAccountListViewModel,
                            onBackButtonClick = ::finish,
                            goToLinkAccountDetailClick = {
                                navController.navigate(LinkedAccountNavigation.DescriptionScreen(it))
                            },
                            linkToGoogle = ::linkToGoogle,
                            linkToWeChat = ::linkToWeChat,
                        )
                    }
                    composable<LinkedAccountNavigation.DescriptionScreen>(
                        typeMap = mapOf(
                            // LinkedAccountModel travels through the navigation arguments as JSON
                            typeOf<LinkedAccountModel>() to serializableNavType<LinkedAccountModel>(),
                        )
                    ) {
                        // Refetching before navigateUp lets the list show link changes made on
                        // this screen.
                        LinkedAccountDescriptionScreen(
                            onBackClick = {
                                linkedAccountListViewModel.fetchLinkedPlatformList()
                                navController.navigateUp()
                            },
                            onDelinkSuccess = ::goToOnboard,
                            onCreatePasswordClick = {
                                startActivity(UpdatePasswordActivity.navigateToCreateNewPasswordScreen(this@LinkedAccountActivity))
                                finish()
                            }
                        )
                    }
                }
            }
        }
    }

    fun linkToWeChat() {
        // The weak reference keeps the view model from holding the activity alive past its
        // lifecycle.
        linkedAccountListViewModel.linkToWeChat(WeakReference(this))
    }

    fun linkToGoogle() {
        linkedAccountListViewModel.linkToGoogle(WeakReference(this))
    }

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(LinkedAccountActivity::class.java)

        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(
                context,
                LinkedAccountActivity::class.java
            )
        }
    }
}
