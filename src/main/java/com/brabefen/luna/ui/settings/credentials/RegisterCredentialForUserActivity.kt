/*
 * Runs a credential-registration flow inside a navigation host and picks the graph from the extras
 * of the launch intent. The invite path (house and credential type) binds contact and lock
 * selection view models that feed the chosen user and lock into
 * RegisterCredentialForUserViewModel, then starts the invite graph. The user-access path (lock,
 * user and credential type) loads that lock and user through the same view model, then starts the
 * standard graph, or its interactive page for faces and palms. After that, destination changes and
 * registration status updates set the toolbar title, and close, up and back share rules for when
 * to finish at once and when to ask before leaving.
 */
package com.brabefen.luna.ui.settings.credentials

import base.LunaBaseActivity
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.Navigation
import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActivityRegisterCredentialBinding
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.ui.settings.accessManagement.multicredential.RegistrationOnFinishActivity
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.RegisterInteractiveCredentialAccessFragment
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.model.RegisterInteractiveCredentialUser
import com.brabefen.luna.ui.settings.credentials.chooser.OnRegisterCredentialActivityListener
import com.brabefen.luna.ui.settings.credentials.chooser.SelectCredentialContactViewModel
import com.brabefen.luna.ui.settings.credentials.chooser.SelectLockForCredentialViewModel
import com.brabefen.luna.ui.widgets.RippleFrameLayout
import com.brabefen.luna.utils.AuResult
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import dagger.hilt.android.AndroidEntryPoint
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * An activity that holds a [NavController] where the credential registration flow happens, this navController will have
 * different [NavGraph] regarding to the creation type. For more detail see [RegisterCredentialForUserViewModel].
 *
 * This activity has a toolbar which has custom title, will adjust with registrations' statuses. For more detail see [onDestinationChanged].
 */
@AndroidEntryPoint
class RegisterCredentialForUserActivity : LunaBaseActivity(),
    OnRegisterCredentialActivityListener {

    private lateinit var toolbar: Toolbar
    private lateinit var closeImage: ImageView
    private lateinit var closeImageContainer: RippleFrameLayout
    /**
     * Obtained with by viewModels, so these instances are scoped to this activity and outlive
     * configuration changes.
     */
    private val registerCredentialViewModel by viewModels<RegisterCredentialForUserViewModel>()
    private val selectLockViewModel by viewModels<SelectLockForCredentialViewModel>()
    /**
     * Assigned only in bindViewModels, so it is initialized only on the invite path.
     */
    private lateinit var selectCredentialContactViewModel: SelectCredentialContactViewModel
    private lateinit var navController: NavController
    /**
     * Assigned in both branches of onCreate before any listener is registered. close,
     * onPerformBackPress and the leave-dialog texts all branch on it.
     */
    private lateinit var credentialType: CredentialType
    /**
     * These two texts are assigned only for FINGER, RF, FACE and PALM in the when near the end of
     * onCreate. showLeaveDialog reads both of them.
     */
    private lateinit var leaveDialogTitle: String
    private lateinit var leaveDialogMessage: String
    private var lockId: String? = null
    private var userId: String? = null
    /**
     * Read from the intent on both paths. When true, each registered credential opens
     * RegistrationOnFinishActivity.
     */
    private var supportMultiCredential = false

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(RegisterCredentialForUserActivity::class.java)

        // Extra keys
        const val SUPPORT_MULTI_CREDENTIAL_EXTRAS_KEY = "com.brabefen.support_multi_credential_extras_key"
        /**
         * When true on the invite path, setNameScreen replaces the invite graph's declared start
         * destination.
         */
        const val SHOW_V2_NAME_SCREEN = "SHOW_V2_NAME_SCREEN"

        /**
         * Intent generator to move to this activity.
         */
        @JvmStatic
        fun getIntent(context: Context, houseID: String, credentialType: CredentialType, showV2NameScreen: Boolean = false): Intent {
            // Carries house and credential type, which selects the invite branch of onCreate. The
            // credential type is read back with getSerializableExtra, so it travels as a
            // Serializable.
            return Intent(context, RegisterCredentialForUserActivity::class.java)
                .putExtra("com.brabefen.house_extras_key", houseID)
                .putExtra("com.brabefen.credential_extras_key", credentialType)
                .putExtra(SHOW_V2_NAME_SCREEN, showV2NameScreen)
        }

        /**
         * Intent generator to move to this activity.
         */
        @JvmStatic
        fun getIntent(
            context: Context,
            lockId: String,
            managedUserId: String,
            credentialType: CredentialType,
            supportMultiCredential: Boolean = false
        ): Intent {
            // Carries lock, user and credential type, which selects the user-access branch of
            // onCreate, plus the multi-credential flag. The flag defaults to false.
            return Intent(context, RegisterCredentialForUserActivity::class.java)
                .putExtra("com.brabefen.lock_extras_key", lockId)
                .putExtra("com.brabefen.user_extras_key", managedUserId)
                .putExtra("com.brabefen.credential_extras_key", credentialType)
                .putExtra(SUPPORT_MULTI_CREDENTIAL_EXTRAS_KEY, supportMultiCredential)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = ActivityRegisterCredentialBinding.inflate(layoutInflater)
        toolbar = binding.headerActionBar.headerToolbar
        closeImage = binding.headerActionBar.headerRightClose
        closeImageContainer = binding.headerActionBar.headerRightCloseContainer
        setContentView(binding.root)
        closeImageContainer.setOnClickListener(::onCloseClicked)

        // Must follow setContentView, because the nav host fragment has to exist in the inflated
        // layout before its controller can be found.
        navController = Navigation.findNavController(this, R.id.register_credential_nav_host_fragment)

        val intent = this.intent ?: throw IllegalArgumentException("can't start activity ,need extra key ")
        // Read before the branch split, so it applies to both flows. It is false when absent.
        supportMultiCredential = intent.getBooleanExtra(SUPPORT_MULTI_CREDENTIAL_EXTRAS_KEY, false)

        // Checked first, so an intent that carries both house and lock extras takes the invite
        // path.
        if (intent.hasExtra("com.brabefen.house_extras_key") && intent.hasExtra("com.brabefen.credential_extras_key")) {
            // called from invite user flow
            val houseID = intent.getStringExtra("com.brabefen.house_extras_key")
            credentialType = intent.getSerializableExtra("com.brabefen.credential_extras_key") as CredentialType
            // finish plus return skips the graph, the toolbar setup and every observer below.
            if (houseID == null) {
                LOG.error("HouseId cannot be null to move ahead.")
                finish()
                return
            }
            // Runs before the graph is set, so user and lock selections made on the invite pages
            // already reach the registration view model.
            bindViewModels(houseID, credentialType)

            val args = Bundle()
            // These arguments are stored under a different key from the intent extra. The invite
            // graph's start destination receives them.
            args.putSerializable("com.brabefen.credential_extras_type_key", credentialType)

            // The first argument is true here and false on the user-access path. This is the only
            // place the two flows tell the view model apart.
            registerCredentialViewModel.setInitializedData(true, credentialType)

            val graph = navController.navInflater.inflate(R.navigation.invite_register_credential_nav_graph)
            if (intent.getBooleanExtra(SHOW_V2_NAME_SCREEN, false)) {
                graph.setStartDestination(R.id.setNameScreen)
            }
            navController.setGraph(graph, args)

            toolbar.title = credentialTitle(credentialType)
            LOG.debug("create Credential from invite contact less only ")
        } else if (intent.hasExtra("com.brabefen.lock_extras_key") && intent.hasExtra("com.brabefen.user_extras_key") && intent.hasExtra("com.brabefen.credential_extras_key")) {
            // called from user access item click

            val lockId = intent.getStringExtra("com.brabefen.lock_extras_key")
            val userId = intent.getStringExtra("com.brabefen.user_extras_key")

            if (lockId == null || userId == null) {
                LOG.error("lockId is null or userId is null")
                finish()
                return
            }
            this.lockId = lockId
            this.userId = userId

            credentialType = intent.getSerializableExtra("com.brabefen.credential_extras_key") as CredentialType
            registerCredentialViewModel.setInitializedData(false, credentialType)
            // Loading is asynchronous. The graph below is set at once, and the activity finishes
            // later if the result arrives as a Failure. Other results are ignored here.
            registerCredentialViewModel.setLockAndUser(lockId, userId).observe(this) {
                if (it is AuResult.Failure) {
                    LOG.error("get data wrong ")
                    finish()
                }
            }

            if (credentialType == CredentialType.FACE || credentialType == CredentialType.PALM) {
                // Palms and faces are learnt on the interactive registration's pages.
                val graph = navController.navInflater.inflate(R.navigation.register_credential_nav_graph)
                graph.setStartDestination(R.id.registerInteractiveCredentialAccessFragment)
                // The start arguments are taken from the bundle that createFragment builds for an
                // existing user. This lets the interactive page open directly as the first
                // destination.
                navController.setGraph(graph, RegisterInteractiveCredentialAccessFragment.createFragment(
                    lockId, RegisterInteractiveCredentialUser.ExistingUser(userId), credentialType).arguments)
            } else {
                navController.setGraph(R.navigation.register_credential_nav_graph)
            }
            toolbar.setTitle(R.string.creating_a_credential_in_progress)
            LOG.debug("create Credential from user access item click  ")
        } else {
            // Without either complete set of extras the activity cannot run, so it fails at
            // creation.
            throw IllegalArgumentException("can't start activity ,need extra key ")
        }

        // The code from here to the end of onCreate is shared by both flows. The close image and
        // the up arrow both show, and the close image, title, subtitle and navigation icon are
        // tinted white.
        setSupportActionBar(toolbar)
        val iconColor = resources.getColor(R.color.white)
        toolbar.navigationIcon?.colorFilter = PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
        toolbar.setTitleTextColor(iconColor)
        toolbar.setSubtitleTextColor(iconColor)
        closeImage.setColorFilter(iconColor)
        closeImageContainer.visibility = View.VISIBLE
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Other credential types leave both leave-dialog texts unassigned.
        when (credentialType) {
            CredentialType.FINGER -> {
                leaveDialogTitle = getString(R.string.enrolment_leave_title_finger)
                leaveDialogMessage = getString(R.string.enrolment_leave_message_finger)
            }
            CredentialType.RF -> {
                leaveDialogTitle = getString(R.string.enrolment_leave_title_keyfob)
                leaveDialogMessage = getString(R.string.enrolment_leave_message_keyfob)
            }
            CredentialType.FACE -> {
                leaveDialogTitle = getString(R.string.enrolment_leave_title_face)
                leaveDialogMessage = getString(R.string.enrolment_leave_message_face)
            }
            CredentialType.PALM -> {
                leaveDialogTitle = getString(R.string.enrolment_leave_title_palm)
                leaveDialogMessage = getString(R.string.enrolment_leave_message_palm)
            }
            else -> LOG.debug("credential type is not supported type")
        }

        // NavController also calls a newly added listener for the destination already shown, so
        // onDestinationChanged can replace the title set above right away.
        navController.addOnDestinationChangedListener(::onDestinationChanged)
        registerCredentialViewModel.registeredCredentialLiveData
            .observe(
                this,
                ::onCredentialRegistered
            )
        registerCredentialViewModel.registerCredentialStatus.observe(this, ::onRegisterStatusChanged)
    }

    /**
     * Forwards the contact picked on the invite pages. The non-null assertion makes a null
     * emission throw.
     */
    private fun onUserChanged(user: User?) {
        registerCredentialViewModel.setUserLiveData(user!!)
    }

    /**
     * Forwards the lock picked on the invite pages, with the same non-null assertion as
     * onUserChanged.
     */
    private fun onLockSelected(lock: Lock?) {
        registerCredentialViewModel.setLockSelected(lock!!)
    }

    /**
     * Its signature matches MaterialDialog's button callback. Leaving finishes the activity. The
     * result is RESULT_OK only if STATUS_SUCCESS was seen earlier.
     */
    private fun onLeaveConfirmed(dialog: MaterialDialog, action: DialogAction) {
        finish()
    }

    private fun onCloseClicked(view: View) {
        close()
    }

    /**
     * Faces and palms always finish at once. Other types finish at the start destination or on
     * contactlessFragment, and otherwise ask first. For example, FINGER on the progress page shows
     * the leave dialog, while FINGER on the first page just finishes. A null current destination
     * also falls through to the dialog.
     */
    fun close() {
        when (credentialType) {
            CredentialType.FACE, CredentialType.PALM -> {
                finish()
            }
            else -> {
                val id = navController.currentDestination?.id
                if (id == navController.graph.startDestinationId) {
                    finish()
                } else if (id == R.id.contactlessFragment
                ) {
                    finish()
                } else {
                    showLeaveDialog()
                }
            }
        }
    }

    /**
     * Only the positive button finishes the activity. The negative button leaves the flow where it
     * is.
     */
    private fun showLeaveDialog() {
        MaterialDialog.Builder(this)
            .title(leaveDialogTitle)
            .content(leaveDialogMessage)
            .positiveText(R.string.generic_leave)
            .negativeText(R.string.generic_cancel)
            .onPositive(::onLeaveConfirmed)
            .show()
    }

    /**
     * Sets the toolbar for each destination. Destinations not listed keep the title last set by
     * onRegisterStatusChanged.
     */
    private fun onDestinationChanged(controller: NavController, dest: NavDestination, bundle: Bundle?) {
        val id = dest.id
        when (id) {
            R.id.nameFragment -> {
                toolbar.visibility = View.VISIBLE
                toolbar.setTitle(R.string.add_credential_in_progress)
            }
            R.id.permissionFragment -> {
                toolbar.visibility = View.VISIBLE
                toolbar.setTitle(R.string.fragment_permission_title)
            }
            R.id.addCredentialGuideFragment -> {
                toolbar.visibility = View.GONE
            }
            // Both destinations use the per-type title, which is an empty string for types outside
            // the four handled ones.
            R.id.keyfobNameFragment, R.id.faceNameFragment -> {
                toolbar.visibility = View.VISIBLE
                toolbar.title = credentialTitle(credentialType)
            }
            R.id.addCredentialProgressFragment -> {
                toolbar.visibility = View.VISIBLE
                // Resets the status on each entry to the progress page. The status observer then
                // sets the title, so a retry starts again from STATUS_PREPARE.
                registerCredentialViewModel.setRegisterCredentialStatus(RegisterCredentialForUserViewModel.Companion.RegisterCredentialStatus.STATUS_PREPARE)
            }
            else -> {
                LOG.debug(" title text will according the status change ")
            }
        }
    }

    /**
     * Acts only when multi-credential support was requested, and then opens the follow-up screen
     * without finishing this one. A null user id is passed on as an empty string.
     */
    private fun onCredentialRegistered(credential: Credential) {

        if (supportMultiCredential) {
            val lockId = credential.lockID
            val userId = credential.user.userId.orEmpty()
            val slot = credential.slot
            startActivity(RegistrationOnFinishActivity.createIntent(this, slot, lockId, userId, credentialType))
        }
    }

    /**
     * Maps each status to a toolbar title. Null and unlisted statuses only log.
     */
    private fun onRegisterStatusChanged(status: RegisterCredentialForUserViewModel.Companion.RegisterCredentialStatus?) {
        when (status) {
            RegisterCredentialForUserViewModel.Companion.RegisterCredentialStatus.STATUS_PREPARE -> {
                toolbar.setTitle(R.string.creating_a_credential_in_progress)
            }
            RegisterCredentialForUserViewModel.Companion.RegisterCredentialStatus.STATUS_CREATE_TO_SERVER -> {
                toolbar.setTitle(R.string.creating_a_credential_in_progress)
            }
            RegisterCredentialForUserViewModel.Companion.RegisterCredentialStatus.STATUS_TWO_SEND_COMMAND_TO_LOCK -> {
                toolbar.setTitle(R.string.adding_credential)
            }
            RegisterCredentialForUserViewModel.Companion.RegisterCredentialStatus.STATUS_THREE_SUBMIT_TO_SERVER -> {
                toolbar.setTitle(R.string.sending_registered_credential)
            }
            RegisterCredentialForUserViewModel.Companion.RegisterCredentialStatus.STATUS_FOUR_SUBMIT_SUCCESS -> {
                toolbar.setTitle(R.string.sending_registered_credential)
            }
            // Success:
            RegisterCredentialForUserViewModel.Companion.RegisterCredentialStatus.STATUS_SUCCESS -> {
                // Setting the result here, and not at finish, means any later way out still
                // returns RESULT_OK to the caller.
                setResult(Activity.RESULT_OK)
                toolbar.setTitle(R.string.credential_successfully_added)
            }
            // Failures/Errors:
            RegisterCredentialForUserViewModel.Companion.RegisterCredentialStatus.STATUS_BLE_FAIL_TIMEOUT -> {
                toolbar.setTitle(R.string.generic_retry_registration)
            }
            RegisterCredentialForUserViewModel.Companion.RegisterCredentialStatus.STATUS_BLE_FAIL_DUPLICATE_RFID -> {
                toolbar.setTitle(R.string.rffob_error_duplicate)
            }
            RegisterCredentialForUserViewModel.Companion.RegisterCredentialStatus.STATUS_FAIL_OTHERS -> {
                toolbar.setTitle(R.string.failed_to_add_credential)
            }
            else -> LOG.debug("no need do any work ")
        }
    }

    /**
     * Returns the display name for a credential type. Types other than the four listed get an
     * empty title.
     */
    private fun credentialTitle(credentialType: CredentialType): String {
        return when (credentialType) {
            CredentialType.FINGER -> getString(R.string.credential_type_finger_single)
            CredentialType.RF -> getString(R.string.credential_type_rf_single)
            CredentialType.PALM -> getString(R.string.biometrics_palm_name_screen_title)
            CredentialType.FACE -> getString(R.string.biometrics_face_name_screen_title)
            else -> ""
        }
    }

    /**
     * The branches are checked in order. At the start destination up always finishes, with a
     * transition, before the started-flow check runs. contactlessFragment finishes next. Any other
     * page with a started flow asks first, and otherwise the controller navigates up, falling back
     * to the default behavior.
     */
    override fun onSupportNavigateUp(): Boolean {
        return when {
            navController.currentDestination != null && navController.graph.startDestinationId == navController.currentDestination?.id -> {
                this.supportFinishAfterTransition()
                true
            }
            navController.currentDestination?.id == R.id.contactlessFragment -> {
                finish()
                true
            }
            registerCredentialViewModel.hasStartedRegisterFlow() -> {
                showLeaveDialog()
                true
            }
            else -> (navController.navigateUp() || super.onSupportNavigateUp())
        }
    }

    /**
     * Faces and palms keep the base back behavior. For other types, the start destination asks
     * only when the registration flow has started, contactlessFragment finishes directly, and
     * every other page shows the leave dialog.
     */
    override fun onPerformBackPress() {
        when (credentialType) {
            CredentialType.FACE, CredentialType.PALM -> {
                super.onPerformBackPress()
            }
            else -> {
                when (navController.currentDestination?.id) {
                    navController.graph.startDestinationId -> {
                        if (registerCredentialViewModel.hasStartedRegisterFlow()) {
                            showLeaveDialog()
                        } else {
                            super.onPerformBackPress()
                        }
                    }
                    R.id.contactlessFragment -> {
                        finish()
                    }
                    else -> {
                        showLeaveDialog()
                    }
                }
            }
        }
    }

    /**
     * Called only on the invite path. It wires the contact and lock pickers to the registration
     * view model, passing the house and credential type so the lock picker can start.
     */
    private fun bindViewModels(houseId: String, credentialType: CredentialType) {
        // ViewModelProviders.of(this) scopes this view model to the activity, like the by
        // viewModels fields.
        selectCredentialContactViewModel = ViewModelProviders.of(this).get(SelectCredentialContactViewModel::class.java)
        selectCredentialContactViewModel.user.observe(this, ::onUserChanged)

        selectLockViewModel.setInitializedData(houseId, credentialType)
        selectLockViewModel.selectLock.observe(this, ::onLockSelected)
    }

    /**
     * The hosted pages call this and onShowToolbar through OnRegisterCredentialActivityListener.
     * onDestinationChanged can change the visibility again on the next destination.
     */
    override fun onHideToolbar() {
        toolbar.visibility = View.GONE
    }

    override fun onShowToolbar() {
        toolbar.visibility = View.VISIBLE
    }

    /**
     * Finishes without the leave dialog, unlike close and back on pages after the start.
     */
    override fun onFinish() {
        finish()
    }
}
