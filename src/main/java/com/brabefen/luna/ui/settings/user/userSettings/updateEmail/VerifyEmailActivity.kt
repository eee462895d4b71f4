/*
 * Hosts the email update flow in Compose and returns the verified address to its caller as an
 * activity result. Callers build the launch intent with createIntent, which stores the current
 * email under USER_EMAIL. onCreate reads that value back into userEmail before composing. The
 * navigation content ends the flow by calling finishWithEmail, which puts the new address under
 * EMAIL_VERIFIED and finishes with RESULT_OK.
 */
package com.brabefen.luna.ui.settings.user.userSettings.updateEmail

import androidx.activity.ComponentActivity
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels

import com.brabefen.luna.ui.settings.user.userSettings.updateEmail.vm.UpdateEmailViewModel
import com.pelnetro.design.theme.MainTheme

import dagger.hilt.android.AndroidEntryPoint

import org.slf4j.Logger
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class VerifyEmailActivity : ComponentActivity() {
    companion object {
        val LOGGER: Logger = LoggerFactory.getLogger(VerifyEmailActivity::class.java)
        const val USER_EMAIL = "USER_EMAIL"
        const val EMAIL_VERIFIED = "EMAIL_VERIFIED"
        const val UPDATE_EMAIL_REQUEST_CODE = 1

        @JvmStatic
        fun createIntent(context: Context, email: String?): Intent {
            return Intent(context, VerifyEmailActivity::class.java).apply {
                putExtra(USER_EMAIL, email)
            }
        }
    }
    val viewModel: UpdateEmailViewModel by viewModels()
    var userEmail: String? = null

    fun finishWithEmail(newEmail: String) {
        val resultIntent = Intent().apply {
            putExtra(EMAIL_VERIFIED, newEmail)
        }
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is enabled before super.onCreate. The composed Surface applies safe drawing
        // padding to keep content clear of the system bars.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        intent.extras?.let {
            userEmail = it.getString(USER_EMAIL)
        }

        val activity = this
        setContent {
            MainTheme {
                VerifyEmailSurfaceContent(activity).compose()
            }
        }
    }

}
