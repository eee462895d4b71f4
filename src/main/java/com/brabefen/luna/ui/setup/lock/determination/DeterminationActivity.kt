package com.brabefen.luna.ui.setup.lock.determination

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.utils.LunaIntents
import dagger.hilt.android.AndroidEntryPoint
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The lock-determination questionnaire's screen: the questionnaire named by [QUESTIONNAIRE_ID] is asked, and what it
 * determined comes back with RESULT_OK under [EXTRA_SELECTION] (as the questionnaire's other screen,
 * TerraQuestionnaireActivity, hands it back); leaving it ends with RESULT_CANCELED, quitting goes to the keychain.
 */
@AndroidEntryPoint
class DeterminationActivity : ComponentActivity() {

    private val viewModel: DeterminationViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ScreenHost(
                viewModel = viewModel,
                onSubmitSelectionResult = {
                    setResult(RESULT_OK, Intent().putExtra(EXTRA_SELECTION, it))
                    finish()
                },
                onCancel = {
                    setResult(RESULT_CANCELED)
                    finish()
                },
                onQuit = { startActivity(LunaIntents.clearActivityStackToKeychainIntent(this)) },
                quitDialogType = QuitConfirmationAlertDialog.Type.QuitDeviceSetup,
            )
        }
    }

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(DeterminationActivity::class.java)
        const val QUESTIONNAIRE_ID = "Questionnaire_ID"
        const val EXTRA_SELECTION = "DeterminatorSelection"
    }
}
