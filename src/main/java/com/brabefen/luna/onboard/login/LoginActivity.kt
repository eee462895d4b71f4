package com.brabefen.luna.onboard.login

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Column
import com.brabefen.luna.onboard.login.ui.LoginScreenMediumTopBarContent
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

/**
 * Host of the sign-in screen, started for a result by the welcome screen: RESULT_OK closes
 * onboarding, anything else returns to the welcome screen. The top bar's back arrow cancels.
 */
@AndroidEntryPoint
class LoginActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            MainTheme {
                Column {
                    LoginScreenMediumTopBarContent(onBack = ::finish).invoke()
                }
            }
        }
    }
}
