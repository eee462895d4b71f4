/*
 * Runs the last step of the lock setup as a small Compose flow inside one activity: a completion
 * screen, an information screen and an error screen, joined by a navigation host. The activity
 * sets its result once at start, so every path that calls finish returns that result. After the
 * completion screen, the flow either finishes at once or moves on to the information screen,
 * depending on whether the current user has an e-mail address. Errors from the information screen
 * are turned into text and carried to the error route in the route itself. A quit-confirmation
 * flag is shared with the error route.
 */
package com.brabefen.luna.ui.setup.lock.completed

import androidx.activity.ComponentActivity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.model.User
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.animation.expandBottomToTopTransitionComposable
import com.brabefen.luna.ui.setup.lock.completed.completed.SetupCompletedScreen
import com.brabefen.luna.ui.setup.lock.completed.information.SetupCompletedInformationScreen
import com.brabefen.luna.utils.navigateWithPopUp
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class SetupCompletedActivity : ComponentActivity() {

    /**
     * Read once on first use. orEmpty turns a missing or null extra into an empty string, and
     * createIntent may store null.
     */
    val productImageUrl by lazy { intent.getStringExtra("product_image_url").orEmpty() }

    @Composable
    private fun Content() {
        MainTheme {
            val navController = rememberNavController()
            val systemUiController = rememberSystemUiController()

            val backgroundColor = MainTheme.colors.backgroundPrimary
            // This holder is also handed to the error route, so the dialog below reacts to changes
            // made there as well as here.
            val isQuitDialog = remember { mutableStateOf(false) }

            // With Unit as its key, the effect runs once when this content enters composition. It
            // sets the status bar colour to the theme background read above.
            LaunchedEffect(Unit) {
                systemUiController.setStatusBarColor(
                    color = backgroundColor
                )
            }

            // The dialog is drawn above the NavHost while the flag is true. Cancel only clears the
            // flag, while quit clears it and also ends the activity.
            if (isQuitDialog.value) {
                QuitConfirmationAlertDialog.Compose(
                    type = QuitConfirmationAlertDialog.Type.QuitDeviceSetupAfterRegistration,
                    onCancel = { isQuitDialog.value = false },
                    onQuit = {
                        isQuitDialog.value = false
                        finish()
                    }
                )
            }

            NavHost(
                navController = navController,
                startDestination = "SetupCompleted",
                modifier = Modifier
                    .fillMaxSize()
                    .background(MainTheme.colors.backgroundPrimary)
                    .systemBarsPadding()
            ) {
                defaultTransitionComposable("SetupCompleted") {

                    // Without any known e-mail address the user is sent on to the information screen
                    fun navigateToSetupCompletedInformation() {
                        val user = User.currentUser()

                        val userEmail = user?.email
                        val unverifiedEmail = user?.unverifiedEmail()
                        val email = userEmail.takeIf { !it.isNullOrBlank() } ?: unverifiedEmail

                        if (email.isNullOrBlank()) {
                            navController.navigateWithPopUp(
                                "SetupCompletedInformation",
                                "SetupCompleted"
                            )
                        } else {
                            finish()
                        }
                    }

                    SetupCompletedScreen(
                        productImageUrl = productImageUrl,
                        onContinue = ::navigateToSetupCompletedInformation
                    )
                }

                defaultTransitionComposable("SetupCompletedInformation") {
                    SetupCompletedInformationScreen(
                        onBack = ::finish,
                        onSuccess = ::finish,
                        onError = { error ->
                            val errorMessage = getString(error.defaultMessageId)

                            navController.navigate(
                                route = "SetupCompletedError/${Uri.encode(errorMessage)}"
                            )
                        }
                    )
                }

                // The placeholder matches the encoded segment from the navigate call above, and
                // the argument is declared as a string.
                expandBottomToTopTransitionComposable(
                    "SetupCompletedError/{ErrorMessage}",
                    arguments = listOf(
                        navArgument("ErrorMessage") {
                            type = NavType.StringType
                        }
                    )
                ) {
                    SetupCompletedErrorRoute(
                        navController = navController,
                        isQuitDialog = isQuitDialog
                    )
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This runs before any content is set, so finishing from any screen or the dialog hands
        // back result code 2 with this extra.
        val returnIntent = Intent()
        returnIntent.putExtra("ACTIVITY_REQUEST_CODE", 1100)

        setResult(2, returnIntent)

        // Content is drawn behind the system bars, and the systemBarsPadding on the NavHost keeps
        // the screens clear of them.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        setContent {
            Content()
        }
    }

    companion object {

        /**
         * A null productImageUrl is still put as an extra, and the activity later reads it back as
         * an empty string.
         */
        @JvmStatic
        fun createIntent(context: Context, productImageUrl: String?) =
            Intent(context, SetupCompletedActivity::class.java).putExtra("product_image_url", productImageUrl)
    }
}
