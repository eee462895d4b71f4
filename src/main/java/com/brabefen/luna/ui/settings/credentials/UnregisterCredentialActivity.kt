/*
 * Screen that removes a registered RF or fingerprint credential from a lock user. onCreate binds
 * the views, reads the lock id, user id and credential type from the launching intent, and sets
 * the type-specific title, button text, dialog text and failure text. It then observes two
 * LiveData streams from the view model. The credential stream switches between the progress bar
 * and the unregister button. After the user confirms the dialog, the status stream either finishes
 * the screen or restores the button and shows a failure snackbar. The view model is built lazily
 * from the three intent values, so those fields must be set before anything touches viewModel.
 */
package com.brabefen.luna.ui.settings.credentials

import base.LunaBaseActivity
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.compose.runtime.internal.StabilityInferred
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActivityUnregisterCredentialBinding
import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.model.livedata.Resource
import com.brabefen.luna.model.livedata.Status
import com.brabefen.luna.ui.settings.credentials.UnregisterCredentialViewModel.Companion.UnregisterCredentialStatus
import com.brabefen.luna.ui.widgets.RippleFrameLayout
import com.brabefen.luna.utils.libextensions.Lunabar
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.snackbar.Snackbar
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@AndroidEntryPoint
@StabilityInferred(parameters = 0)
class UnregisterCredentialActivity : LunaBaseActivity() {

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(UnregisterCredentialActivity::class.java)

        @JvmStatic
        fun getIntent(context: Context, lockId: String, managedUserId: String, credentialType: CredentialType): Intent {
            return Intent(context, UnregisterCredentialActivity::class.java)
                .putExtra("com.brabefen.lock_extras_key", lockId)
                .putExtra("com.brabefen.user_extras_key", managedUserId)
                .putExtra("com.brabefen.credential_extras_key", credentialType)
        }
    }

    private lateinit var toolbar: Toolbar
    private lateinit var progressBar: ProgressBar
    private lateinit var unregisterMessage: TextView
    private lateinit var unregisterButton: RippleFrameLayout
    private lateinit var unregisterTextView: TextView
    private lateinit var closeImageContainer : RippleFrameLayout
    private lateinit var coordinatorLayout : CoordinatorLayout
    // Assisted Hilt creation: the factory receives the ids read from the intent
    private val viewModel: UnregisterCredentialViewModel by viewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<UnregisterCredentialViewModelFactory> {
                // Runs the first time viewModel is accessed, which is at the observe calls in
                // onCreate after lockId, userId and credentialType are assigned. Touching
                // viewModel before that reads uninitialized lateinit fields, and Kotlin throws
                // UninitializedPropertyAccessException.
                it.create(lockId, userId, credentialType)
            }
        }
    )
    private lateinit var lockId: String
    private lateinit var userId: String
    private lateinit var credentialType: CredentialType
    /**
     * Assigned only in the RF and FINGER branches of onCreate. For any other type, showing the
     * dialog reads this field while it is unset and throws.
     */
    private lateinit var unregisterDialogMessage : String
    /**
     * Same rule as unregisterDialogMessage: it is set only for RF and FINGER and is read only when
     * an unregister attempt fails.
     */
    private lateinit var resultFailString : String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityUnregisterCredentialBinding.inflate(layoutInflater)
        coordinatorLayout = binding.coordinatorLayoutF
        unregisterButton = binding.unregisterCredentialNeutralLight
        unregisterTextView = binding.unregisterCredentialTextButton
        unregisterMessage = binding.unregister2FAMessage
        progressBar = binding.progress
        toolbar = binding.headerActionBar.headerToolbar
        closeImageContainer = binding.headerActionBar.headerRightCloseContainer
        setContentView(binding.root)
        // A missing lock or user key crashes the launch. A key that is present but holds a null
        // value only logs and closes the screen in the next check.
        if (intent == null || !intent.hasExtra("com.brabefen.lock_extras_key") || !intent.hasExtra("com.brabefen.user_extras_key")) {
            throw IllegalArgumentException("can't start activity ,need extra key ")
        }
        if ((intent.getStringExtra("com.brabefen.lock_extras_key") == null) || (intent.getStringExtra("com.brabefen.user_extras_key") == null)) {
            LOG.error("lock id or user id is null ")
            finish()
            return
        }
        lockId = intent.getStringExtra("com.brabefen.lock_extras_key")!!
        userId = intent.getStringExtra("com.brabefen.user_extras_key")!!
        // This is a non-null cast, so a missing credential extra or a value of another type throws
        // here.
        credentialType = intent.getSerializableExtra("com.brabefen.credential_extras_key") as CredentialType

        LOG.debug("create rid from user access item click  ")
        closeImageContainer.visibility = View.VISIBLE
        // Picks all type-specific strings at once. The else branch only logs, leaving the toolbar
        // title and button text at their layout defaults.
        when (credentialType) {
            CredentialType.RF -> {
                toolbar.title = this.getString(R.string.settings_credentials_rfid_title)
                resultFailString = this.getString(R.string.credential_unregister_rf_fail)
                unregisterTextView.text = this.getString(R.string.settings_credentials_rfid_unregister)
                unregisterDialogMessage = this.getString(R.string.settings_credentials_rfid_unregister_message)
            }
            CredentialType.FINGER -> {
                toolbar.title = this.getString(R.string.settings_credentials_fingerprint_title)
                resultFailString = this.getString(R.string.credential_unregister_finger_fail)
                unregisterTextView.text = this.getString(R.string.settings_credentials_fingerprint_unregister)
                unregisterDialogMessage = this.getString(R.string.settings_credentials_fingerprint_unregister_message)
            }
            else -> LOG.error("init credential type error, is not rf or finger print")
        }
        closeImageContainer.visibility = View.VISIBLE
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackClicked(it) }
        // Both views stay hidden until the credential stream reports. LOADING then shows the
        // progress bar, and SUCCESS shows the button.
        unregisterButton.visibility =View.GONE
        progressBar.visibility = View.GONE

        // Registering these observers is also what first creates the view model with the ids read
        // above.
        viewModel.credential.observe(this) { onCredentialChanged(it) }
        viewModel.unregisterCredentialStatus.observe(this) { onUnregisterStatusChanged(it) }
        unregisterButton.setOnClickListener{onUnregisterButtonClicked(it)}
        closeImageContainer.setOnClickListener { onCloseClicked(it) }

    }

    /**
     * STATUS_SUCCESS finishes without setting a result, so the caller gets Android's default
     * RESULT_CANCELED. STATUS_CREDENTIAL_ONLY_SUCCESS sets RESULT_OK, which lets the caller tell
     * the two outcomes apart and close its own screen as well. A null status or any other value is
     * only logged.
     */
    private fun onUnregisterStatusChanged(unregisterCredentialStatus: UnregisterCredentialStatus?) {
        when (unregisterCredentialStatus) {
            UnregisterCredentialStatus.STATUS_SUCCESS -> {
                LOG.info("remove the credential success ,finish current activity")
                finish()
            }
            UnregisterCredentialStatus.STATUS_CREDENTIAL_ONLY_SUCCESS -> {
                LOG.info("remove the credential only user success ,finish current activity and access management activity")
                setResult(Activity.RESULT_OK)
                finish()
            }
            // Shows the button again so the user can retry, and shows the type-specific failure
            // text chosen in onCreate.
            UnregisterCredentialStatus.STATUS_FAIL -> {
                unregisterButton.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
                Lunabar.with(coordinatorLayout)
                    .message(resultFailString)
                    .duration(Snackbar.LENGTH_SHORT)
                    .show()
            }
            else -> LOG.info("this is the other status , no need ")
        }
    }

    /**
     * The !! means a null emission throws. On SUCCESS, data is cast to Credential. The comparison
     * with true makes a null hasRFID2FACode behave like false and hide the 2FA message.
     */
    private fun onCredentialChanged(credential: Resource<*>?) {
        when (credential!!.status) {
            Status.LOADING -> {
                unregisterButton.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
            }
            Status.SUCCESS -> {
                progressBar.visibility = View.GONE
                unregisterButton.visibility = View.VISIBLE
                if ((credential.data as Credential).hasRFID2FACode == true) {
                    unregisterMessage.visibility = View.VISIBLE
                } else {
                    unregisterMessage.visibility = View.GONE
                }
            }
            // On a load error both the button and the progress bar stay hidden, so the screen
            // offers no unregister action until it is reopened.
            Status.ERROR -> {
                unregisterButton.visibility = View.GONE
                progressBar.visibility = View.GONE
                Lunabar.with(coordinatorLayout)
                    .message(R.string.finger_remove_credential_error)
                    .duration(Snackbar.LENGTH_SHORT)
                    .show()
            }
            else -> LOG.error("got error , won't response this status ")
        }
    }


    /**
     * Only the positive button starts removal. Cancel just dismisses the dialog and leaves the
     * button visible.
     */
    private fun showUnregisterDialog() {
        MaterialDialog.Builder(this)
                .title(R.string.settings_credentials_unregister)
                .content(unregisterDialogMessage)
                .positiveText(R.string.dialog_yes_button)
                .negativeText(R.string.dialog_cancel_button)
                .onPositive { dialog: MaterialDialog, which: DialogAction -> onUnregisterConfirmed(dialog, which) }
                .show()
    }

    /**
     * The toolbar navigation and the close icon both route to onPerformBackPress, so they behave
     * the same way.
     */
    private fun onBackClicked(view: View) {
        onPerformBackPress()
    }

    private fun onUnregisterButtonClicked(view: View) {
        showUnregisterDialog()
    }

    private fun onCloseClicked(view: View) {
        onPerformBackPress()
    }

    /**
     * Hiding the button before the call stops a second tap from starting another request while one
     * is running. The result comes back through unregisterCredentialStatus, which either finishes
     * the screen or shows the button again.
     */
    private fun onUnregisterConfirmed(dialog: MaterialDialog, action: DialogAction) {
        unregisterButton.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        viewModel.unregisterCredential()
    }
}
