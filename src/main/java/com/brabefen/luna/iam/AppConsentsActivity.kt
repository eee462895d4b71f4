/*
 * Shows the app consents screen in Compose and wires it to AppConsentsViewModel. onCreate sets the
 * content, and Content collects the view model's consent and saving state with lifecycle
 * awareness. It passes these values to AppConsentsScreen along with callbacks for going back,
 * saving and opening the privacy policy. onResume asks the view model to fetch consents, so the
 * data reloads each time the activity returns to the foreground.
 */
package com.brabefen.luna.iam

import androidx.activity.ComponentActivity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dagger.hilt.android.AndroidEntryPoint
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class AppConsentsActivity : ComponentActivity() {
    private val viewModel: AppConsentsViewModel by viewModels()

    companion object {
        private val LOGGER = LoggerFactory.getLogger(AppConsentsActivity::class.java.simpleName)
        fun createIntent(context: Context) = Intent(context, AppConsentsActivity::class.java)
    }

    private fun openPrivacyPolicy() {
        val uri = Uri.parse("https://www.company.example/legal/privacy-notice")
        // The link is handed to any app that handles ACTION_VIEW.
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            Content()
        }
    }

    @Composable
    private fun Content() {
        val approvedConsents = viewModel.approvedConsents.collectAsStateWithLifecycle()
        // false is the value shown until the flow first emits.
        val isSaving = viewModel.isSaving.collectAsStateWithLifecycle(false)
        AppConsentsScreen(
            onBackPressed = { finish() },
            consentState = unwrapApprovedConsents(approvedConsents),
            onSave = { viewModel.updateConsents(it) },
            savedSuccessfully = viewModel.savedSuccessfully,
            statusBarColor = Color(window.statusBarColor),
            isSaving = unwrapSaving(isSaving),
            privacyPolicy = { openPrivacyPolicy() }
        )
    }

    override fun onResume() {
        super.onResume()
        // The fetch runs here rather than in onCreate, so consents are reloaded after returning
        // from the privacy policy or another screen.
        viewModel.fetchConsents()
    }

    private fun unwrapApprovedConsents(approvedConsents: State<ApprovedConsentsResult>): ApprovedConsentsResult {
        // Reading value inside the composable subscribes Content to changes, so it recomposes when
        // the state changes.
        return approvedConsents.value
    }

    private fun unwrapSaving(isSaving: State<Boolean>): Boolean {
        return isSaving.value
    }
}
