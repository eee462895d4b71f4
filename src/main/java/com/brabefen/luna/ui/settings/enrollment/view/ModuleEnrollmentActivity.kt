/*
 * Runs a module enrollment flow for one lock, driven by the lock id and Source that onCreate reads
 * from the intent before it builds the navigation graph and the view model. The view model
 * publishes ModuleConfigViewState values, and renderViewState turns each successful state into one
 * action: a toolbar change plus a Navigation destination, an outside activity launch, a quit
 * dialog, a Wi‑Fi setup run, or a finish. The toolbar icons and the back button all send
 * UserQuitRequest to the view model rather than closing the screen directly. Wi‑Fi setup
 * subscriptions are held in one CompositeDisposable that onDestroy disposes.
 */
package com.brabefen.luna.ui.settings.enrollment.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import base.LunaBaseActivity
import androidx.core.util.Pair
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActivityModuleEnrollmentBinding
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.ui.settings.enrollment.model.ModuleConfigViewState
import com.brabefen.luna.ui.settings.enrollment.viewmodel.EnrollmentBaseViewModel
import com.brabefen.luna.ui.settings.enrollment.viewmodel.EnrollmentBaseViewModelFactory
import com.brabefen.luna.ui.setup.SetupLockFlow400Series
import com.brabefen.luna.ui.setup.setupSteps.EntryCodeSetupActivity
import com.brabefen.luna.ui.widgets.OrchestraToolbar
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.afollestad.materialdialogs.MaterialDialog
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Hilt entry point; the view model below gets source and lockId through Hilt's creation callback,
 * which needs this annotation.
 */
@AndroidEntryPoint
class ModuleEnrollmentActivity : LunaBaseActivity() {

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(ModuleEnrollmentActivity::class.java.simpleName)

        @JvmStatic
        fun newInstance(context: Context, from: Source, lockId: String): Intent {
            val intent = Intent(context, ModuleEnrollmentActivity::class.java)
            intent.putExtra(ModuleEnrollmentActivity.SOURCE, from)
            intent.putExtra(ModuleEnrollmentActivity.LOCKID, lockId)

            return intent
        }

        const val SOURCE = "com.brabefen.luna.ui.settings.enrollment.view.source"
        const val LOCKID = "com.brabefen.luna.ui.settings.enrollment.view.lockId"

        /**
         * Every value is passed to the view model factory, but in this class only
         * SETUP_EXISTING_LOCK_FLOW changes behaviour, through the Wi‑Fi setup flag. UNKNOWN is the
         * field default before onCreate.
         */
        enum class Source {
            SETTINGS,
            SETUP,
            ACCESS_SCHEDULE,
            SETUP_EXISTING_LOCK_FLOW,
            UNKNOWN
        }
    }

    private lateinit var toolbar: OrchestraToolbar
    lateinit var mBinding: ActivityModuleEnrollmentBinding
    /**
     * Stays UNKNOWN until onCreate reads the SOURCE extra; the view model factory reads it, so the
     * view model must not be created earlier.
     */
    private var source: Source = Source.UNKNOWN
    private lateinit var navController: NavController
    /**
     * The view model factory also reads this, so touching viewModel before onCreate assigns it
     * would throw UninitializedPropertyAccessException.
     */
    private lateinit var lockId: String
    /**
     * Collects every Wi‑Fi setup subscription so onDestroy can stop callbacks that would otherwise
     * reach a destroyed activity.
     */
    private val disposables = CompositeDisposable()

    /**
     * Dismisses any open quit dialog first, so its window is not left on a finishing activity,
     * then returns lockId with RESULT_OK. Every finish in this class except the missing-extras
     * exit in onCreate goes through here.
     */
    private fun finishWithResult() {
        dialog?.dismiss()
        val result = Intent()

        result.putExtra("com.brabefen.lock_extras_key", lockId)
        setResult(RESULT_OK, result)
        this.finish()
    }

    /**
     * Holds only the latest dialog; a later UserQuitRequest replaces the reference.
     */
    private var dialog: MaterialDialog? = null

    /**
     * Lazy: the instance is created on first access, which is observeViewState at the end of
     * onCreate, after source and lockId are set.
     */
    private val viewModel: EnrollmentBaseViewModel by viewModels<EnrollmentBaseViewModel>(
        extrasProducer = ::createCreationExtras,
    )

    // the view model is built by its assisted factory with the source and lock id of this screen
    private fun createCreationExtras(): CreationExtras =
        defaultViewModelCreationExtras.withCreationCallback<EnrollmentBaseViewModelFactory> { factory ->
            factory.create(source, lockId)
        }

    /**
     * Starts the Wi‑Fi setup for the module and routes its outcome to onWifiConnected or
     * onWifiConnectFailed.
     */
    private fun startWifiSetup(
        moduleSerialNumber: String,
        lockId: String,
        lockSerialNumber: String,
        hasBridge: Boolean,
        houseId: String,
    ) {
        // The setup emits a Pair of activity and string; flatMapCompletable turns it into a
        // Completable, so the success callback runs only after that Completable completes, and any
        // error in either step reaches the error callback.
        val disposable = SetupLockFlow400Series(this, lockId, moduleSerialNumber, lockSerialNumber, hasBridge)
            .start400SeriesWifiSetup(
                isFromExistingLockSetupFlow = this.source == Source.SETUP_EXISTING_LOCK_FLOW,
            )
            .flatMapCompletable {
                this.completeSetup(
                    setupResult = it
                )
            }
            .subscribe(
                {
                    // houseId comes from the WifiSetupFlow state, not from the setup result.
                    this.onWifiConnected(this, lockSerialNumber, lockId, houseId)
                },
                {
                    this.onWifiConnectFailed(this, it)
                }
            )

        // Each call adds another subscription; none are removed before onDestroy.
        this.disposables.add(disposable)
    }

    private fun completeSetup(
        setupResult: Pair<Activity, String>,
    ): Completable {
        return Completable.complete()
    }

    private fun onWifiConnected(
        activity: ModuleEnrollmentActivity,
        lockSerialNumber: String,
        lockId: String,
        houseId: String,
    ) {
        LOG.info("connect wifi successful")

        // If the entry code setup flow is enabled, open it
        if (AppFeaturesModel.enableSettingEntryCodeFromLockSetup()) {
            // Launched before finishWithResult so the entry code screen starts while this activity
            // is still running; when the feature is off, the screen just finishes.
            activity.startActivity(
                EntryCodeSetupActivity.createIntent(
                    activity,
                    deviceSerialNumber = lockSerialNumber,
                    lockId = lockId,
                    houseId = houseId,
                )
            )
        }
        finishWithResult()
    }

    /**
     * Logs the error and finishes through finishWithResult, so the caller gets RESULT_OK and the
     * lock id just as on success.
     */
    private fun onWifiConnectFailed(activity: ModuleEnrollmentActivity, it: Throwable) {
        LOG.error("connect wifi fail $it")
        finishWithResult()
    }

    /**
     * Maps one state to one action. Fragment states pass the whole state object as the Safe Args
     * argument of their destination. UserQuitRequest builds a non-cancelable dialog, so only its
     * buttons close it: OK sends a Finish event to the view model, Cancel only closes the dialog.
     */
    private fun renderViewState(viewState: ModuleConfigViewState) {
        LOG.debug("Module Enrollment Step: $viewState")
        when (viewState) {
            is ModuleConfigViewState.ModuleEnrollmentOption -> {
                toolbar.setTitle(R.string.module_enrollment_enroll_unenroll_title)
                toolbar.visibility = View.VISIBLE
                navController.navigate(
                    R.id.moduleEnrollmentOptionFragment,
                    ModuleEnrollmentOptionFragmentArgs
                        .Builder(viewState)
                        .build()
                        .toBundle()
                )
            }
            is ModuleConfigViewState.ModuleSettings -> {
                toolbar.visibility = View.VISIBLE
                toolbar.setTitle(R.string.module_enrollment_module_settings_title)
                navController.navigate(
                    R.id.moduleSettingsFragment,
                    ModuleSettingsFragmentArgs
                        .Builder(viewState)
                        .build()
                        .toBundle()
                )
            }
            is ModuleConfigViewState.ErrorState -> {
                // The toolbar is hidden for ErrorState, ModuleEnrollmentInstruction and
                // ClearEntryCodes, and shown for the other fragment states.
                toolbar.visibility = View.GONE
                navController.navigate(
                    R.id.moduleConfigurationErrorFragment,
                    ModuleConfigurationErrorFragmentArgs
                        .Builder(viewState)
                        .build()
                        .toBundle()
                )
            }
            is ModuleConfigViewState.ModuleNotFound -> {
                toolbar.visibility = View.VISIBLE
                // ModuleNotFound uses a separate title string from ModuleSettings.
                toolbar.setTitle(R.string.module_enrollment_module_settings_title_no_space)
                navController.navigate(
                    R.id.moduleNotFoundFragment,
                    ModuleNotFoundFragmentArgs
                        .Builder(viewState)
                        .build()
                        .toBundle()
                )
            }
            is ModuleConfigViewState.ModuleEnrollmentInstruction -> {
                toolbar.visibility = View.GONE
                navController.navigate(
                    R.id.moduleEnrollmentInstructionFragment,
                    ModuleEnrollmentInstructionFragmentArgs
                        .Builder(viewState)
                        .build()
                        .toBundle()
                )
            }
            is ModuleConfigViewState.EnrollModule -> {
                toolbar.visibility = View.VISIBLE
                toolbar.setTitle(R.string.module_enrollment_enroll_module_title)
                navController.navigate(
                    R.id.moduleEnrollFragment,
                    ModuleEnrollFragmentArgs
                        .Builder(viewState)
                        .build()
                        .toBundle()
                )
            }
            is ModuleConfigViewState.UnenrollModule -> {
                toolbar.visibility = View.VISIBLE
                toolbar.setTitle(R.string.module_enrollment_unenroll_module_title)
                navController.navigate(
                    R.id.moduleUnenrollFragment,
                    ModuleUnenrollFragmentArgs
                        .Builder(viewState)
                        .build()
                        .toBundle()
                )
            }
            is ModuleConfigViewState.LearnMore -> {
                // Opens the state's intent without changing the toolbar or the current
                // destination.
                startActivity(viewState.brandedIntent)
            }
            is ModuleConfigViewState.UserQuitRequest -> {
                // ask the user to confirm quitting
                dialog = MaterialDialog.Builder(this)
                    .title(getString(R.string.alert_quit_setup_title))
                    .content(getString(R.string.alert_quit_setup_message))
                    .positiveText(getString(R.string.label_okay_capitalised))
                    .negativeText(getString(R.string.label_cancel_caps))
                    .cancelable(false)
                    .onPositive { _, _ ->
                        viewModel.processEvent(
                            ModuleConfigViewState.Finish(
                                viewState.lockId
                            )
                        )
                    }
                    .onNegative { thisDialog, _ ->
                        thisDialog.cancel()
                    }
                    .show()
            }
            is ModuleConfigViewState.Finish -> {
                // Reaching Finish closes the screen; the quit dialog's OK button feeds this state
                // back in through the view model.
                finishWithResult()
            }

            // Clear Entry Code
            is ModuleConfigViewState.EntryCodeManagementOptions -> {
                // Entry code management shows the toolbar with its own title.
                toolbar.visibility = View.VISIBLE
                toolbar.setTitle(R.string.entry_code_management)
                navController.navigate(
                    R.id.entryCodeOptionsFragment,
                    ModuleEntryCodeManagementOptionsFragmentArgs
                        .Builder(viewState)
                        .build()
                        .toBundle()
                )
            }

            is ModuleConfigViewState.ClearEntryCodes -> {
                toolbar.visibility = View.GONE
                navController.navigate(
                    R.id.clearEntryCodesFragment,
                    ClearEntryCodesFragmentArgs
                        .Builder(viewState)
                        .build()
                        .toBundle()
                )
            }
            is ModuleConfigViewState.GuestListPage -> {
                // create intent to navigate to guest page in house activity
                val newHouseIntent = HouseActivity.createIntentToGuestList(this, viewState.houseId)
                // The house intent is built for the state's house id, then given ACTION_VIEW and
                // the extra below.
                newHouseIntent.action = Intent.ACTION_VIEW
                // Key and value are the same string; FLAG_ACTIVITY_CLEAR_TASK is added on the same
                // chain.
                newHouseIntent.putExtra(
                    "com.brabefen.luna.shortcuts:helloworld!",
                    "com.brabefen.luna.shortcuts:helloworld!"
                )
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                // This activity is not finished here.
                startActivity(newHouseIntent)
            }
            is ModuleConfigViewState.WifiSetupFlow -> {
                // Every WifiSetupFlow state starts a fresh setup run with the serials, lock id,
                // bridge flag and house id carried by the state.
                this.startWifiSetup(
                    moduleSerialNumber = viewState.moduleSerialNumber,
                    lockId = viewState.lockId,
                    lockSerialNumber = viewState.lockSerialNumber,
                    hasBridge = viewState.hasBridge,
                    houseId = viewState.houseId,
                )
            }
            is ModuleConfigViewState.CreateEntryCode -> {
                // Closes any quit dialog before leaving, as finishWithResult also does.
                dialog?.dismiss()

                // Same feature check and order as onWifiConnected: launch entry code setup first,
                // then finish either way.
                if (AppFeaturesModel.enableSettingEntryCodeFromLockSetup()) {
                    startActivity(
                        EntryCodeSetupActivity.createIntent(
                            context = this,
                            deviceSerialNumber = viewState.lockSerialNumber,
                            lockId = viewState.lockId,
                            houseId = viewState.houseId,
                        )
                    )
                }

                finishWithResult()
            }
        }
    }

    /**
     * Back press and both toolbar icons end here, so every quit attempt shows the same
     * confirmation through the view model.
     */
    private fun quitEnrollment() {
        viewModel.processEvent(
            ModuleConfigViewState.UserQuitRequest(lockId)
        )
    }

    /**
     * Must run after source and lockId are assigned, since this is the first access to viewModel.
     */
    private fun observeViewState() {
        // Using this activity as the lifecycle owner means states render only while it is started.
        // Failure and Processing render nothing, so the current destination stays.
        viewModel.viewState.observe(this) { result ->
            when (result) {
                is ViewModelResult.Success -> renderViewState(result.value)
                is ViewModelResult.Failure -> {
                }
                is ViewModelResult.Processing -> {
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // stop if the lock id or source extra is missing
        val extras = intent.extras

        // A missing lock id or source ends the activity before any view, graph or view model is
        // created.
        if (extras == null || extras[LOCKID] == null || extras[SOURCE] == null) {
            finish()
            return
        }

        // The cast relies on SOURCE holding a Source, as newInstance puts it.
        source = extras[SOURCE] as Source
        lockId = extras.getString(LOCKID).toString()

        mBinding = ActivityModuleEnrollmentBinding.inflate(layoutInflater)
        toolbar = mBinding.moduleEnrollmentToolbar
        // The layout must be set before findNavController can locate nav_host_fragment.
        setContentView(mBinding.root)

        toolbar.setTitle(R.string.module_enrollment_enroll_unenroll_title)
        // always show a right side icon
        toolbar.showRightMenuIcon()

        // Both toolbar click paths route to quitEnrollment instead of finishing directly.
        toolbar.setMenuClickListener {
            // capture and intercept this and make the request
            quitEnrollment()
        }
        toolbar.setRightClickListener {
            // capture and intercept this and make the request
            quitEnrollment()
        }

        // Works only after setContentView, because the nav host fragment lives in the inflated
        // layout.
        navController = Navigation.findNavController(this, R.id.nav_host_fragment)

        // always set up the fragments to start at the module enrollment option
        val startFragmentArguments = ModuleConfigViewState.ModuleEnrollmentOption(lockId, null, null)
        // The start destination receives a ModuleEnrollmentOption with only lockId set, so the
        // first screen exists before the view model emits anything.
        navController.setGraph(
            R.navigation.navigation_module_enrollment,
            ModuleEnrollmentOptionFragmentArgs
                .Builder(startFragmentArguments)
                .build()
                .toBundle()
        )

        // Started last, so states render into a graph that is already in place.
        observeViewState()
    }

    override fun onDestroy() {
        // Disposes pending setup subscriptions before the base class tears down.
        this.disposables.dispose()
        super.onDestroy()
    }

    /**
     * Back press asks for confirmation through the view model rather than closing the screen.
     */
    override fun onPerformBackPress() {
        quitEnrollment()
    }
}
