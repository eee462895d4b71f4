/*
 * Lets the user grant access to owners after setting up a lock or doorbell, or skip that step.
 * onCreate reads the device id from the intent extras, then observes the view model's owner list,
 * which fills the RecyclerView, and its ownersAddedToDevice flag. Saving sends the adapter's
 * selected owners down the lock or doorbell path, depending on which id is present. When the view
 * model reports that owners were added, the save button becomes a Finish button. The activity
 * finishes with RESULT_OK on skip, on Finish, or when no owners load.
 */
package com.brabefen.luna.ui.setup.common.deviceSetupAddOwners

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.recyclerview.widget.RecyclerView
import com.brabefen.luna.R
import com.brabefen.luna.analytics.setupDevicesEvent.SetupDevicesFlowAnalytic
import com.brabefen.luna.analytics.setupDevicesEvent.model.EventId
import com.brabefen.luna.analytics.setupDevicesEvent.model.PageTracking
import com.brabefen.luna.databinding.ActivityDeviceSetupAddOwnersBinding
import com.brabefen.luna.model.User
import com.brabefen.luna.utils.AuResult
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import javax.inject.Inject
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class DeviceSetupAddOwnersActivity : BaseLightActionBarActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var saveButton: TextView
    private lateinit var skipButton: TextView
    private lateinit var headerTitle: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var adapter: DeviceSetupOwnersAdapter
    /**
     * Each createIntent overload sets only one of these extras, and saveSelectedOwners checks
     * lockId first.
     */
    private var lockId: String? = null
    private var doorbellId: String? = null
    /**
     * Backs the adapter; onOwnersLoaded appends to this list rather than replacing it.
     */
    private var owners = ArrayList<User>()
    @Inject
    lateinit var deviceSetupAddOwnersRepository: DeviceSetupAddOwnersRepository
    /**
     * The view model is built lazily on first access, so the factory gets lockId and doorbellId
     * only if they were read from the intent beforehand.
     */
    private val viewModel: DeviceSetupAddOwnersViewModel by viewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<DeviceSetupAddOwnersViewModelFactory> {
                it.create(lockId, doorbellId, null, deviceSetupAddOwnersRepository)
            }
        }
    )

    private fun finishWithOk(view: View) {
        setResult(RESULT_OK)
        finish()
    }

    private fun onSaveButtonClicked(view: View) {
        saveSelectedOwners()
    }

    private fun onSkipButtonClicked(view: View) {
        skipAddingOwners()
    }

    /**
     * Copies the set into owners in the set's iteration order. An empty result ends the screen at
     * once with RESULT_OK, because there is no one to grant access to.
     */
    private fun onOwnersLoaded(ownerSet: HashSet<User>) {
        for (owner in ownerSet) {
            owners.add(owner)
        }
        if (owners.isEmpty()) {
            setResult(RESULT_OK)
            finish()
        }
        adapter = DeviceSetupOwnersAdapter(owners, this)
        recyclerView.adapter = adapter
    }

    /**
     * Only true changes the UI, by hiding the list and turning the save button into Finish; false
     * is ignored.
     */
    private fun onOwnersAddedChanged(ownersAdded: Boolean) {
        if (ownersAdded) {
            setupSaveButton()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityDeviceSetupAddOwnersBinding.inflate(layoutInflater)
        recyclerView = binding.addOwnersSetupRecyclerview
        headerTitle = binding.addOwnersTitle
        saveButton = binding.btnSaveOwnersSetup
        skipButton = binding.btnSkipOwnersSetup
        progressBar = binding.addOwnersSetupProgressBar
        with (binding.headerActionBar) {
            headerToolbar.setTitle(R.string.title_devices)
            headerToolbar.navigationIcon = null
        }
        // The click goes to saveSelectedOwners until setupSaveButton replaces this listener with
        // finishWithOk.
        binding.btnSaveOwnersSetup.setOnClickListener { onSaveButtonClicked(it) }
        binding.btnSkipOwnersSetup.setOnClickListener { onSkipButtonClicked(it) }
        setContentView(binding.root)
        recyclerView.setHasFixedSize(true)
        // Both ids must be read before the viewModel access below, because the lazy factory
        // captures them when it creates the view model.
        lockId = intent.getStringExtra("com.brabefen.lock_extras_key")
        doorbellId = intent.getStringExtra("com.brabefen.luna.extras.doorbell")
        // Both observers are bound to this activity's lifecycle, so they stop delivering once it
        // is destroyed.
        with (viewModel) {
            getAllOwnerListForDevice().observe(this@DeviceSetupAddOwnersActivity) { onOwnersLoaded(it) }
            ownersAddedToDevice.observe(this@DeviceSetupAddOwnersActivity, { onOwnersAddedChanged(it) })
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with the duration event in onStop, so one page visit is logged per start/stop
        // cycle.
        SetupDevicesFlowAnalytic.logEventPageStart(
            PageTracking.CHOOSE_USER_PAGE,
            EventId.CHOOSE_USER_ACCESS_PAGE
        )
    }

    override fun onStop() {
        super.onStop()
        SetupDevicesFlowAnalytic.logEventPageDuration(
            PageTracking.CHOOSE_USER_PAGE,
            EventId.CHOOSE_USER_ACCESS_PAGE_DURATION
        )
    }

    /**
     * Returns Unit without navigating, so the back key does not leave this screen.
     */
    override fun onPerformBackPress() = Unit

    private fun saveSelectedOwners() {
        SetupDevicesFlowAnalytic.logEventButtonClicked(
            PageTracking.CHOOSE_USER_PAGE,
            EventId.CHOOSE_USER_ACCESS_PAGE_CLICK_GRANT_ACCESS,
            getString(R.string.grant_access_button)
        )
        // Shows progress and hides skip while the request runs. The screen changes again only when
        // ownersAddedToDevice emits true.
        progressBar.visibility = View.VISIBLE
        skipButton.visibility = View.INVISIBLE
        headerTitle.setText(R.string.finishing_setup)
        // Uses the lock path when both ids are set. If both are null or empty, no request is made.
        when {
            !lockId.isNullOrEmpty() -> {
                viewModel.addSelectedOwnersToLock(adapter.selectedOwners)
                    .observe(this) { result ->
                        if (result is AuResult.Failure) {
                            LOGGER.warn("Unable to add owner due to ${result.error.localizedMessage}")
                        }
                    }
            }
            !doorbellId.isNullOrEmpty() -> {
                viewModel.addSelectedOwnersToDoorbell(adapter.selectedOwners)
                    .observe(this) { result ->
                        if (result is AuResult.Failure) {
                            LOGGER.warn("Unable to add owner due to ${result.error.localizedMessage}")
                        }
                    }
            }
        }
    }

    /**
     * Hides the list and replaces the save listener, so the next tap ends the activity instead of
     * saving again.
     */
    private fun setupSaveButton() {
        recyclerView.visibility = View.INVISIBLE
        progressBar.visibility = View.GONE
        saveButton.setText(R.string.finish)
        saveButton.setOnClickListener{finishWithOk(it)}
    }

    private fun skipAddingOwners() {
        SetupDevicesFlowAnalytic.logEventButtonClicked(
            PageTracking.CHOOSE_USER_PAGE,
            EventId.CHOOSE_USER_ACCESS_PAGE_CLICK_SKIP_FOR_NOW,
            getString(R.string.skip_for_now)
        )
        // Skipping returns the same RESULT_OK as finishing, so the caller cannot tell the two
        // outcomes apart from the result code.
        setResult(RESULT_OK)
        finish()
    }

    companion object {
        private val LOGGER = LoggerFactory.getLogger(DeviceSetupAddOwnersActivity::class.java)
        /**
         * The overloads differ only in parameter order. This one stores the id under the lock key,
         * which sends saving down the lock path.
         */
        @JvmStatic
        fun createIntent(context: Context, mLockId: String?): Intent {
            val deviceSetupIntent = Intent(context, DeviceSetupAddOwnersActivity::class.java)
            deviceSetupIntent.putExtra("com.brabefen.lock_extras_key", mLockId)
            return deviceSetupIntent
        }
        @JvmStatic
        fun createIntent(mDoorbellId: String?, context: Context): Intent {
            val intent = Intent(context, DeviceSetupAddOwnersActivity::class.java)
            intent.putExtra("com.brabefen.luna.extras.doorbell", mDoorbellId)
            return intent
        }
    }
}
