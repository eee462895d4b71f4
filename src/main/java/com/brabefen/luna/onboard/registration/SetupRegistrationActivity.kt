package com.brabefen.luna.onboard.registration

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.material3.PelneTroMediumTopBar
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

/**
 * Host of the create-account flow, started for a result by the welcome screen: RESULT_OK closes
 * onboarding, anything else returns to the welcome screen. The top bar's back arrow cancels.
 */
@AndroidEntryPoint
class SetupRegistrationActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            MainTheme {
                Column {
                    PelneTroMediumTopBar(
                        title = stringResource(R.string.alt_back_button),
                        navigationIconRes = Icons.ARROW_LEFT.resId,
                        onNavigationClick = ::finish
                    )
                }
            }
        }
    }
}
