/*
 * Hosts a two-step password flow in a single Compose navigation graph: verify the current
 * password, then create a new one. The launching intent picks the first screen, and the companion
 * object builds that intent. A successful verification pushes the create screen with a step token
 * and hasPassword set to true. That flag then decides the ending: either start the intent from
 * LunaIntents.clearActivityStackToLoginIntent, or finish with RESULT_OK.
 */
package com.brabefen.luna.ui.settings.user.password

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import com.brabefen.luna.analytics.common.TrackPage
import com.brabefen.luna.analytics.userSetting.model.CreatePasswordPageEvents
import com.brabefen.luna.analytics.userSetting.model.InputCurrentPasswordPageEvents
import com.brabefen.luna.ui.animation.defaultHorizontalEnterTransition
import com.brabefen.luna.ui.animation.defaultHorizontalExitTransition
import com.brabefen.luna.ui.settings.user.password.navigation.PasswordNavigation
import com.brabefen.luna.ui.settings.user.password.viewmodel.UpdatePasswordViewModel
import com.brabefen.luna.utils.Compatibility
import com.brabefen.luna.utils.LunaIntents
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

/**
 * Activity containing the UI of the Update Password flow. It handles the navigation between the screens:
 * Verification Password screen and Create Password screen.
 */

@AndroidEntryPoint
class UpdatePasswordActivity : AppCompatActivity() {

    // First screen, read from the launching intent; falls back to password verification.
    val startDestination: PasswordNavigation by lazy {
        // The key must match the one createIntent writes. Because this is lazy, the intent is read
        // only on first access, which is in onCreate's setContent.
        Compatibility.getParcelableCompat(
            intent,
            "navigation_screen_key",
            PasswordNavigation::class.java
        ) ?: PasswordNavigation.VerifyPasswordScreen
    }

    /**
     * RESULT_OK reaches a caller that started this activity for a result. It is used only when the
     * create step runs with hasPassword false.
     */
    fun finishWithResult() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before super.onCreate. The safeDrawingPadding modifier on the NavHost then
        // keeps content clear of the system bars.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            // The remembered controller survives recomposition and is shared by the verify
            // screen's success callback below.
            val navController = rememberNavController()
            MainTheme {
                // Pop transitions pass isPopTransition = true, so going back animates differently
                // from moving forward.
                NavHost(
                    navController = navController,
                    startDestination = startDestination,
                    modifier = Modifier.safeDrawingPadding(),
                    enterTransition = { defaultHorizontalEnterTransition() },
                    exitTransition = { defaultHorizontalExitTransition() },
                    popEnterTransition = { defaultHorizontalEnterTransition(isPopTransition = true) },
                    popExitTransition = { defaultHorizontalExitTransition(isPopTransition = true) }
                ) {
                    // Routes are matched by type. Navigating instead of replacing leaves this
                    // screen on the back stack, so back from the create screen returns here.
                    composable<PasswordNavigation.VerifyPasswordScreen> { _ ->
                        TrackPage(trackEventOnResume = InputCurrentPasswordPageEvents.InputCurrentPasswordPageExposure) {
                            VerifyPasswordScreen(
                                onBackClick = ::finish,
                                onVerifyPasswordSuccess = { stepToken ->
                                    navController.navigate(
                                        PasswordNavigation.CreateNewPasswordScreen(
                                            stepToken = stepToken,
                                            hasPassword = true
                                        )
                                    )
                                }
                            )
                        }
                    }
                    // hasPassword comes from the route arguments. When entered through
                    // navigateToCreateNewPasswordScreen, it holds the constructor's default rather
                    // than the true set after verification.
                    composable<PasswordNavigation.CreateNewPasswordScreen> { backStackEntry ->
                        val hasPassword =
                            backStackEntry.toRoute<PasswordNavigation.CreateNewPasswordScreen>().hasPassword
                        TrackPage(trackEventOnResume = CreatePasswordPageEvents.CreatePasswordPageExposure) {
                            // With hasPassword true, success starts the intent from
                            // LunaIntents.clearActivityStackToLoginIntent. Otherwise, it returns
                            // RESULT_OK through finishWithResult.
                            CreateNewPasswordScreen(
                                hiltViewModel<UpdatePasswordViewModel>(),
                                onFinish = { finish() },
                                onCreateSuccess = {
                                    if (hasPassword)
                                        startActivity(LunaIntents.clearActivityStackToLoginIntent(this@UpdatePasswordActivity))
                                    else
                                        finishWithResult()
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    companion object {

        @JvmStatic
        fun createIntent(context: Context, navigation: PasswordNavigation): Intent {
            return Intent(context, UpdatePasswordActivity::class.java).apply {
                putExtra("navigation_screen_key", navigation)
            }
        }

        /**
         * These helpers only build intents; callers must start them, and may start them for a
         * result.
         */
        @JvmStatic
        fun navigateToVerifyPasswordScreen(context: Context) =
            createIntent(context, PasswordNavigation.VerifyPasswordScreen)

        /**
         * The create route uses the constructor's defaults, so no step token is passed.
         */
        @JvmStatic
        fun navigateToCreateNewPasswordScreen(context: Context) =
            createIntent(context, PasswordNavigation.CreateNewPasswordScreen())
    }
}
