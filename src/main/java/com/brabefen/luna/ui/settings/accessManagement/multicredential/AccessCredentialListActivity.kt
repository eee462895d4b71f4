/*
 * Shows a user's credentials of one kind on a lock in Compose, with a navigation host of two
 * destinations: the list and the rename screen. The list's add action starts the registration
 * activity with the lock, user and credential type taken from the intent extras. The rename action
 * hands the credential's slot and name to the rename view model and navigates to it. A finished
 * rename returns to the list and asks the list view model to refetch. getIntent writes the extras
 * that this activity reads back.
 */
package com.brabefen.luna.ui.settings.accessManagement.multicredential

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.settings.accessManagement.multicredential.view.AccessCredentialListScreen
import com.brabefen.luna.ui.settings.accessManagement.multicredential.view.CredentialNamingScreen
import com.brabefen.luna.ui.settings.accessManagement.multicredential.viewmodel.CredentialListViewModel
import com.brabefen.luna.ui.settings.accessManagement.multicredential.viewmodel.RegistrationOnFinishViewModel
import com.brabefen.luna.ui.settings.credentials.RegisterCredentialForUserActivity
import dagger.hilt.android.AndroidEntryPoint

/**
 * A user's credentials of one kind (fingerprints or palms) on a lock: the list, with add (the registration), delete,
 * and the rename of one.
 * The extras are the keys [CredentialListViewModel] and [RegistrationOnFinishViewModel] read.
 */
@AndroidEntryPoint
class AccessCredentialListActivity : ComponentActivity() {

    companion object {
        @JvmStatic
        fun getIntent(context: Context, lockId: String, userId: String, credentialType: CredentialType): Intent =
            Intent(context, AccessCredentialListActivity::class.java)
                .putExtra("com.brabefen.lock_extras_key", lockId)
                .putExtra("com.brabefen.user_extras_key", userId)
                .putExtra("com.brabefen.credential_extras_key", credentialType)
    }

    /**
     * The list view model is scoped to the activity, so every recomposition and both destinations
     * share one instance.
     */
    private val viewModel by viewModels<CredentialListViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws when the extra is missing or is not a CredentialType, so the activity
        // must be started with getIntent's extras.
        val credentialType = intent.getSerializableExtra("com.brabefen.credential_extras_key") as CredentialType
        setContent {
            val navController = rememberNavController()
            // This view model is obtained outside the NavHost, so the rename destination gets the
            // same instance, which holds the slot and name set by the list's rename action.
            val renameModel = hiltViewModel<RegistrationOnFinishViewModel>()
            NavHost(navController, startDestination = "CREDENTIAL_LIST") {
                defaultTransitionComposable("CREDENTIAL_LIST") {
                    // Adding a credential uses !! on the lock and user extras, so it throws if
                    // either is absent. Renaming must set slot before onRenameCredential and
                    // navigate, so the rename screen works on that credential.
                    AccessCredentialListScreen(
                        viewModel = viewModel,
                        credentialType = credentialType,
                        onGoToAddCredential = {
                            startActivity(RegisterCredentialForUserActivity.getIntent(this@AccessCredentialListActivity,
                                intent.getStringExtra("com.brabefen.lock_extras_key")!!, intent.getStringExtra("com.brabefen.user_extras_key")!!,
                                credentialType, supportMultiCredential = true))
                            // The go-to-add state is handled: a later add tap starts one registration again.
                            viewModel.reset()
                        },
                        onRenameCredential = { credential ->
                            renameModel.slot = credential.slot
                            renameModel.onRenameCredential(credential.name, isInitial = true)
                            navController.navigate("CREDENTIAL_RENAME")
                        },
                        onNavigateBack = { finish() },
                        bannerColor = window.statusBarColor
                    )
                }
                // After a rename, popBackStack returns to the list, and the list is refetched with
                // refresh set to true so the new name shows.
                defaultTransitionComposable("CREDENTIAL_RENAME") {
                    CredentialNamingScreen(
                        viewModel = renameModel,
                        type = credentialType,
                        isEditCredentialScreen = false,
                        onCredentialNameAdded = {
                            navController.popBackStack()
                            viewModel.getCredentialList(refresh = true)
                        },
                        statusBarColor = window.statusBarColor
                    )
                }
            }
        }
    }
}
