/*
 * Hosts the Compose firmware-update flow for one lock and turns its callbacks into the activity's
 * result. The lock id comes from the launching intent, which createIntent fills. The view model is
 * built from that lock's database record through a Hilt creation callback, so it is tied to the
 * record that exists when it is created.
 */
package com.brabefen.luna.ui.setup.lock.ota

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.setup.lock.LockUpdateViewModel
import com.brabefen.luna.ui.setup.lock.LockUpdateViewModelFactory
import com.brabefen.luna.ui.setup.setupLock.SetupLockActivity
import com.brabefen.luna.utils.LunaIntents
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import javax.inject.Inject

/**
 * The reskinned lock setup's firmware update of a registered lock ([ScreenHost]). Ends with RESULT_OK and the
 * lock's id when the firmware is up to date, updated or left for later; back to the homepage quits the setup.
 */
@AndroidEntryPoint
class LockSetupUpdateActivity : ComponentActivity() {

    @Inject
    lateinit var lockRepository: LockRepository

    @Inject
    lateinit var brandedUrlCreator: BrandedUrlCreator

    /**
     * Lazy, so the intent is read only once the activity has one; the !! throws if the extra is
     * absent, and createIntent always sets it.
     */
    private val lockId by lazy { intent.getStringExtra(LunaIntents.LOCK_EXTRAS_KEY)!! }

    /**
     * The lock is looked up when the view model is first created; if the lock is not in the
     * database, the !! throws at that point.
     */
    private val viewModel: LockUpdateViewModel by viewModels(extrasProducer = {
        defaultViewModelCreationExtras.withCreationCallback<LockUpdateViewModelFactory> { factory ->
            factory.create(lockRepository.lockFromDB(lockId)!!)
        }
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Only the not-required path clears the lock's mandatory-update flag in Prefs before
            // finishing; completed and later finish without touching it.
            ScreenHost(
                viewModel = viewModel,
                onUpdateNotRequired = {
                    Prefs.setFirmwareUpdateMandatory(lockId, false)
                    finishWithLock()
                },
                onUpdateCompleted = ::finishWithLock,
                onUpdateLaterClicked = ::finishWithLock,
                onGetHelpClicked = { startActivity(brandedUrlCreator.getBrandedIntent(Urls.SUPPORT)) },
                onBackToHomepageClicked = {
                    setResult(SetupLockActivity.RESULT_QUIT_SETUP)
                    finish()
                },
            )
        }
    }

    private fun finishWithLock() {
        // The caller reads the lock id back under the same extra key the intent was launched with.
        setResult(RESULT_OK, Intent().putExtra(LunaIntents.LOCK_EXTRAS_KEY, lockId))
        finish()
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, lockId: String): Intent =
            Intent(context, LockSetupUpdateActivity::class.java).putExtra(LunaIntents.LOCK_EXTRAS_KEY, lockId)
    }
}
