package com.brabefen.luna.ui.setup.lock.register

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.brabefen.luna.ui.setup.lock.register.navigation.RegisterLockNavHost
import com.brabefen.luna.ui.setup.lock.register.viewModel.RegisterLockViewModel
import com.brabefen.luna.ui.setup.setupLock.SetupLockActivity
import com.brabefen.luna.utils.LunaIntents
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

/**
 * Registers the lock the reskinned lock setup found (its extras are the registration's arguments) in a house:
 * the house is chosen or created, the lock named and its owners picked, then the registration runs. Ends with
 * RESULT_OK and the lock's id, [RESULT_RESTART] to begin the lock setup again, or the setup's quit code.
 */
@AndroidEntryPoint
class RegisterLockActivity : ComponentActivity() {

    private val viewModel: RegisterLockViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MainTheme {
                RegisterLockNavHost(
                    registerLockViewModel = viewModel,
                    onDismissSetup = { finishWith(SetupLockActivity.RESULT_QUIT_SETUP) },
                    onGetHelpPressed = { url -> url?.let { startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(it))) } },
                    onBackToBeginSetup = { finishWith(RESULT_RESTART) },
                    onCompleted = { lockId -> finishWith(RESULT_OK, Intent().putExtra(LunaIntents.LOCK_EXTRAS_KEY, lockId)) },
                )
            }
        }
    }

    private fun finishWith(resultCode: Int, data: Intent? = null) {
        setResult(resultCode, data)
        finish()
    }

    companion object {
        const val RESULT_RESTART = 2002

        /** [found] is the reskinned lock setup's result: its lock id goes on as the registration's "lock_id". */
        @JvmStatic
        fun createIntent(context: Context, found: Intent): Intent =
            Intent(context, RegisterLockActivity::class.java).putExtras(found)
                .putExtra("lock_id", found.getStringExtra(LunaIntents.LOCK_EXTRAS_KEY))
    }
}
