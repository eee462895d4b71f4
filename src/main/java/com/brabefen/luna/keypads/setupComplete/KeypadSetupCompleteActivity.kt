/*
 * Shows the keypad-setup-complete screen and sends the user on to either the lock's house view or
 * the house guest list, both of which need a house id held by the view model. The lock id and
 * setup resources are read lazily from intent extras written by createIntent. The lock id is also
 * passed to the view model factory through a Hilt creation callback. On each button click the
 * current house id result is checked: Success launches the destination with a custom animation,
 * while Processing or Failure shows a toast, and Failure also starts a new load.
 */
package com.brabefen.luna.keypads.setupComplete

import androidx.appcompat.app.AppCompatActivity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.brabefen.luna.R
import com.brabefen.luna.keypads.setupComplete.viewModel.KeypadSetupCompleteViewModel
import com.brabefen.luna.keypads.setupComplete.viewModel.KeypadSetupCompleteViewModelFactory
import com.brabefen.luna.keypads.setupComplete.views.KeypadSetupCompleteScreen
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.utils.Compatibility
import com.brabefen.luna.utils.EmptyCharSequenceInspector
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import org.slf4j.LoggerFactory

/**
 * Activity used to display a screen to the customer letting them know their keypad setup should be complete
 * and providing them options to handle what should be next i.e. share the lock, or go to the home page.
 */
@AndroidEntryPoint
class KeypadSetupCompleteActivity : AppCompatActivity() {

    /**
     * These are the two targets of the screen's buttons, and both are reached only once a house id
     * has loaded.
     */
    private enum class Destination {
        LockCircle,
        GuestAccess
    }

    // This activity shouldn't allow the user to navigate back, we will always move them forward.
    fun doNothing() {
        // Passed to KeypadSetupCompleteScreen in onCreate as its doNothing callback. It only logs
        // and leaves navigation unchanged.
        LOGGER.warn("Attempted to go back.  Cannot navigate back at this point.")
    }

    /**
     * Read from the intent the first time composition reads deviceBrandedImageURL.
     */
    private val setupResources: SetupResourcesResponse by lazy {
        Compatibility.requireParcelableCompat(
            intent,
            EXTRA_KEY_SETUP_RESOURCES,
            SetupResourcesResponse::class.java
        )
    }

    private val mLockId: String by lazy {
        // The !! throws on first access if the intent lacks the lock id extra, so the intent must
        // carry EXTRA_KEY_LOCK_ID.
        intent.getStringExtra(EXTRA_KEY_LOCK_ID)!!
    }

    private val viewModel: KeypadSetupCompleteViewModel by viewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<KeypadSetupCompleteViewModelFactory> {
                // Creating the view model reads mLockId, so the lock id extra must exist by then.
                it.create(lockId = mLockId)
            }
        }
    )

    /**
     * Sends the user to the given destination once the house id has been loaded.
     */
    private fun navigateToDestination(destination: Destination) {
        // This is a snapshot taken at click time. A click made while loading only shows a toast,
        // and a later click after loading succeeds goes through.
        when (val houseIdResult = viewModel.houseId.value) {
            is ViewModelResult.Failure -> {
                LOGGER.error(
                    "Looks like we previously failed to get the House id",
                    houseIdResult.error
                )

                val message = getString(R.string.failed_to_get_house_id)
                EmptyCharSequenceInspector.invoke(message)

                Toast.makeText(this, message, Toast.LENGTH_LONG).show()

                // Starts a fresh load so that a later click can find Success; the current click
                // does not wait for it.
                viewModel.loadHouseId()
            }
            is ViewModelResult.Processing -> {
                LOGGER.warn("Looks like the house id is still loading")
                val message = getString(R.string.failed_to_get_house_id)
                EmptyCharSequenceInspector.invoke(message)

                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            }
            is ViewModelResult.Success -> {
                // Built only on the success path: the new screen slides in from the bottom while
                // this one fades out.
                val options = ActivityOptions.makeCustomAnimation(
                    this,
                    R.anim.slide_in_from_bottom,
                    R.anim.pure_fade_out
                ).toBundle()

                when (destination) {
                    Destination.LockCircle -> {
                        LOGGER.info("Redirecting user to lock circle for house with house id REDACTED and lock with lock id REDACTED")
                        // Uses the loaded house id together with this activity's lock id.
                        // startActivities launches the built stack with the animation options.
                        LunaIntents.clearActivityStackToHouseTaskBuilder(
                            this,
                            houseIdResult.value,
                            mLockId
                        ).startActivities(options)
                    }

                    Destination.GuestAccess -> {
                        LOGGER.info("Redirecting user to guest list for house with house id REDACTED")
                        // Only the house id is needed for the guest list; the lock id is not
                        // passed.
                        LunaIntents.clearActivityStackToHouseGuestListTaskBuilder(
                            this,
                            houseIdResult.value
                        ).startActivities(options)
                    }
                }

            }
            // Null means no load result has been set yet. This case throws instead of showing a
            // toast.
            null -> {
                LOGGER.error("This should never get here so we are throwing in this case.")
                throw IllegalStateException("We have not started to load the house id,  which we should have already done.")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Touching viewModel creates it here with the lock id, before any button can be clicked.
        viewModel
        setContent {
                KeypadSetupCompleteScreen(
                    imageUrl = setupResources.deviceBrandedImageURL,
                    onShareKeypadClicked = { navigateToDestination(Destination.GuestAccess) },
                    onGoToHomeClicked = { navigateToDestination(Destination.LockCircle) },
                    doNothing = ::doNothing
                )
        }

    }

    companion object {

        private val LOGGER = LoggerFactory.getLogger(KeypadSetupCompleteActivity::class.java)

        private const val EXTRA_KEY_SETUP_RESOURCES = "setupResources"
        private const val EXTRA_KEY_LOCK_ID = "lockId"

        /**
         * Writes both extras that the lazy properties above read.
         */
        public fun createIntent(context: Context, setupResources: SetupResourcesResponse, lockId: String): Intent {
            return Intent(context, KeypadSetupCompleteActivity::class.java)
                .putExtra(EXTRA_KEY_SETUP_RESOURCES, setupResources)
                .putExtra(EXTRA_KEY_LOCK_ID, lockId)
        }
    }

}
