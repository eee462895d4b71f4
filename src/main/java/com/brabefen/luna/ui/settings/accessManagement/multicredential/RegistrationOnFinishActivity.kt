/*
 * Runs the flow shown after a credential registration finishes: the user names the credential,
 * then sees a confirmation screen. createIntent writes a slot, lock id, user id and credential
 * type into the intent, and the companion readers read them back lazily, falling back to 0, an
 * empty string or NONE when absent. The slot goes to a Hilt view model used by the naming screen,
 * and the final screen opens the credential list for the same lock, user and type.
 */
package com.brabefen.luna.ui.settings.accessManagement.multicredential

import androidx.activity.ComponentActivity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.settings.accessManagement.multicredential.view.CredentialNamingScreen
import com.brabefen.luna.ui.settings.accessManagement.multicredential.view.CredentialRegisteredScreen
import com.brabefen.luna.ui.settings.accessManagement.multicredential.viewmodel.RegistrationOnFinishViewModel
import dagger.hilt.android.AndroidEntryPoint
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class RegistrationOnFinishActivity : ComponentActivity() {

    companion object {
        @JvmStatic
        val logger: Logger = LoggerFactory.getLogger(RegistrationOnFinishActivity::class.java.simpleName)

        @JvmStatic
        private fun readSlot(activity: RegistrationOnFinishActivity) =
            activity.intent.getIntExtra("slot_id", 0)

        @JvmStatic
        private fun readLockId(activity: RegistrationOnFinishActivity) =
            activity.intent.getStringExtra("com.brabefen.lock_extras_key").orEmpty()

        @JvmStatic
        private fun readUserId(activity: RegistrationOnFinishActivity) =
            activity.intent.getStringExtra("com.brabefen.user_extras_key").orEmpty()

        /**
         * A missing extra, or one that is not a CredentialType, resolves to NONE here instead of
         * failing.
         */
        @JvmStatic
        private fun readCredentialType(activity: RegistrationOnFinishActivity) =
            (activity.intent.getSerializableExtra("com.brabefen.credential_extras_key") as? CredentialType)
                ?: CredentialType.NONE

        /**
         * Keys must match those used by the read functions; the enum travels as a Serializable
         * extra, which readCredentialType casts back.
         */
        fun createIntent(context: Context, slot: Int, lockId: String, userIdHex: String, credentialType: CredentialType): Intent {
            return Intent(context, RegistrationOnFinishActivity::class.java)
                .putExtra("slot_id", slot)
                .putExtra("com.brabefen.lock_extras_key", lockId)
                .putExtra("com.brabefen.user_extras_key", userIdHex)
                .putExtra("com.brabefen.credential_extras_key", credentialType)
        }
    }

    /**
     * Each extra is read on first access rather than at construction, so the intent is only read
     * from within setContent, after the activity has been created.
     */
    private val slotLazy = lazy { readSlot(this) }
    private val slot by slotLazy
    private val lockIdLazy = lazy { readLockId(this) }
    private val lockId by lockIdLazy
    private val userIdLazy = lazy { readUserId(this) }
    private val userId by userIdLazy
    private val credentialTypeLazy = lazy { readCredentialType(this) }
    private val credentialType by credentialTypeLazy

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            val navController = rememberNavController()
            val model = hiltViewModel<RegistrationOnFinishViewModel>()
            // The setContent root may recompose, so the slot can be set more than once with the same
            // slot value.
            model.slot = slot
            // The route strings here must match the defaultTransitionComposable routes below, and
            // naming is always shown first.
            NavHost(navController, startDestination = "ON_FINISH_CREATE_NAME") {
                defaultTransitionComposable("ON_FINISH_CREATE_NAME") {
                    val statusBarColor = window.statusBarColor

                    CredentialNamingScreen(
                        viewModel = model,
                        type = credentialType,
                        isEditCredentialScreen = true,
                        onCredentialNameAdded = { navController.navigate("ON_FINISH_REGISTERED") },
                        statusBarColor = statusBarColor
                    )
                }

                defaultTransitionComposable("ON_FINISH_REGISTERED") {
                    // startActivity runs before finish, so the list opens for the same lock, user
                    // and type while this flow leaves the task's back stack.
                    CredentialRegisteredScreen(credentialType = credentialType, onAddCredential = {
                        startActivity(
                            AccessCredentialListActivity.getIntent(
                                this@RegistrationOnFinishActivity,
                                lockId,
                                userId,
                                credentialType
                            )
                        )
                        finish()
                    })
                }
            }
        }
    }
}
