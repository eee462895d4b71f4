/*
 * Shows and changes one lock's low-battery-unlock setting over Bluetooth. onCreate loads the lock
 * from the repository using the id in the intent, and closes the screen if that fails. onStart
 * opens a connection, reads the setting and sets the switch to match it. When the user toggles the
 * switch, save writes the new value and then closes the screen. The ignoreNextSwitchChange flag
 * stops switch changes made by code from triggering a write, reads and writes both use the
 * retrying openBLConnection, and onStop closes the connection.
 */
package com.brabefen.luna.ui.settings.lock

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.quabevan.ble2.proto.UnityParameterIndex
import com.quabevan.ble2.proto.UnitySettings
import com.brabefen.luna.R
import com.brabefen.luna.framework.BaseActivity
import com.brabefen.luna.databinding.ActivityLowBatteryUnlockSettingsBinding
import com.brabefen.luna.model.Lock
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.widgets.RippleFrameLayout
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.libextensions.Lunabar
import com.brabefen.luna.utils.rx.FlowableToSingle
import com.brabefen.luna.utils.rx.RetryWithDelay
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.august.ble2.exceptions.BluetoothException
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import org.reactivestreams.Publisher
import org.slf4j.LoggerFactory
import java.util.EnumSet
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject

@AndroidEntryPoint
class LowBatteryUnlockActivity : BaseActivity() {

    /**
     * Assigned in onCreate only after the repository returns a lock for the intent's id.
     */
    private lateinit var lock: Lock
    /**
     * Only holds the value this screen writes: save sets the low-battery flag here before each
     * send, and nothing copies the value read in onStart into it.
     */
    private val unitySettings: UnitySettings by lazy { UnitySettings() }
    private val disposables: CompositeDisposable = CompositeDisposable()
    /**
     * True when the next checked-change callback will come from code rather than the user, so
     * handleSwitchChecked swallows exactly one callback.
     */
    private var ignoreNextSwitchChange: Boolean = false

    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var rippleFrameLayout: RippleFrameLayout
    private lateinit var headerActionBarTitle: TextView
    private lateinit var mSwitch: Switch
    private lateinit var mSettingsMessage: TextView

    @Inject lateinit var lockRepository: LockRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mBinding: ActivityLowBatteryUnlockSettingsBinding =
            ActivityLowBatteryUnlockSettingsBinding.inflate(layoutInflater)
        val headerBinding = mBinding.lowBatteryUnlockSettingsActionBar

        coordinatorLayout = mBinding.coordinatorLayoutA
        rippleFrameLayout = headerBinding.headerBackButtonRipple
        headerActionBarTitle = headerBinding.headerActionBarTitle
        mSwitch = mBinding.lowBatteryUnlockSettingsSwitch
        mSettingsMessage = mBinding.lowBatteryUnlockSettingsMessaging

        rippleFrameLayout.setOnClickListener { onBackClicked(it) }
        mSwitch.setOnCheckedChangeListener { _, checked -> handleSwitchChecked(checked) }

        setContentView(mBinding.root)

        // Uppercased with the device's default locale, so casing rules follow the user's language.
        val upperString = getString(R.string.low_battery_unlock_title).uppercase(Locale.getDefault())
        headerActionBarTitle.text = upperString

        // Without the extra, the activity finishes before lock is assigned.
        val lockId = intent.getStringExtra(EXTRA_DATA_LOCK_KEY) ?: run {
            logger.error("Low battery unlock lockID is empty")
            finish()
            return
        }
        lockRepository.lockFromDB(lockId) ?: run {
            logger.error("Low battery unlock can not find lock from database")
            finish()
            return
        }
        lock = lockRepository.lockFromDB(lockId)!!
    }

    override fun onDestroy() {
        BrabeFenUtils.safeUnsubscribe(disposables)
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // This indeterminate dialog stays up until the read succeeds or fails; both paths dismiss
        // it.
        val loadingDialog = MaterialDialog.Builder(this)
            .title(R.string.settings_lock_loading_unlock_title)
            .content(R.string.settings_lock_loading_unlock_message)
            .progress(true, 0)
            .progressIndeterminateStyle(true)
            .show()

        // Opens a connection, asks only for the LOW_BATTERY_UNLOCK parameter, and moves to the
        // main thread before touching views.
        disposables.add(
            openBLConnection()
                .flatMap { loadUnitySettingsEnabled(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { b: Boolean ->
                        if (b) {
                            ignoreNextSwitchChange = !mSwitch.isChecked;
                            mSettingsMessage.setText(R.string.settings_lock_low_battery_unlock_message)
                            mSwitch.isChecked = true;
                        } else {
                            mSettingsMessage.setText(R.string.settings_lock_low_battery_lock_message)
                            mSwitch.isChecked = false;
                        }
                        loadingDialog.dismiss()
                    },
                    { e: Throwable ->
                        logger.error("Error while getting low battery unlock info", e)
                        loadingDialog.dismiss()
                        Lunabar.with(coordinatorLayout).message(R.string.theme_settings_load_error).show()
                        // Waiting 500 ms lets the error message appear before the activity
                        // finishes.
                        AndroidSchedulers.mainThread().scheduleDirect( { finishAfterLoadError() }, 500L, TimeUnit.MILLISECONDS)
                    })
        )
    }

    override fun onStop() {
        // Drops the connection whenever the screen leaves the foreground; onStart opens a new one.
        lock.closeBLConnection()
        super.onStop()
    }

    private fun finishAfterLoadError() {
        finish()
    }

    /**
     * Requests that single parameter and reduces the reply to its enabled flag.
     */
    private fun loadUnitySettingsEnabled(l: Lock): Single<Boolean> {
        return l.getUnitySettings(EnumSet.of(UnityParameterIndex.LOW_BATTERY_UNLOCK))
            .map { unitySettings -> unitySettings.isLowBatteryUnlockEnabled() }
    }

    /**
     * Uses up the flag set by onStart or by the dialog's negative button.
     */
    private fun handleSwitchChecked(checked: Boolean) {
        if (ignoreNextSwitchChange) {
            ignoreNextSwitchChange = false
            return
        }

        // Turning the setting on saves at once. Turning it off first asks for confirmation, and
        // cancelable(false) forces the user to pick a button.
        if (checked) {
            // user confirm to turn on unlock
            save(checked)
            mSettingsMessage.setText(R.string.settings_lock_low_battery_unlock_message)
        } else {
            // ask user if super sure
            MaterialDialog.Builder(this)
                .title(R.string.settings_lock_low_battery_unlock_confirm_title)
                .content(R.string.settings_lock_low_battery_unlock_confirm_message)
                .positiveText(R.string.settings_lock_low_battery_unlock_confirm_positive)
                .negativeText(R.string.settings_lock_low_battery_unlock_confirm_negative)
                .onPositive { _: MaterialDialog, _: DialogAction? ->
                    save(checked)
                    mSettingsMessage.setText(R.string.settings_lock_low_battery_lock_message)
                }
                .onNegative { _: MaterialDialog, _: DialogAction? ->
                    logger.debug("user select cancel, so back to checked")
                    // Puts the switch back on. The flag keeps this change made by code from
                    // reaching save or opening the dialog again.
                    ignoreNextSwitchChange = true
                    mSwitch.isChecked = true
                }
                .cancelable(false)
                .show()
        }
    }

    /**
     * Finishes the activity 500 ms after any outcome: a confirmed write, a reply without the
     * index, or an error after retries.
     */
    fun save(checked: Boolean) {
        unitySettings.setLowBatteryUnlock(checked)

        val savingDialog = MaterialDialog.Builder(this)
            .title(R.string.settings_action_saving)
            .content(R.string.settings_updating_lock_settings)
            .progressIndeterminateStyle(true)
            .progress(true, 100)
            .show()

        disposables.add(
            openBLConnection()
                .flatMap { lock ->
                    lock.sendSetUnitySettings(EnumSet.of(UnityParameterIndex.LOW_BATTERY_UNLOCK), unitySettings)
                        .map { containsLowBatteryUnlockIndex(it) }
                }
                .retryWhen(RetryWithDelay(3, 3, TimeUnit.SECONDS))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { b: Boolean ->
                        savingDialog.dismiss()
                        // b is true only when the lock's reply includes the LOW_BATTERY_UNLOCK
                        // index; the value it carries is not checked.
                        if (b)
                            Lunabar.with(coordinatorLayout).message(R.string.settings_action_updateTheme_success).show()
                        else
                            Lunabar.with(coordinatorLayout).message(R.string.settings_action_updateTheme_error).show()

                        AndroidSchedulers.mainThread().scheduleDirect( { finishAfterSaveSuccess() }, 500L, TimeUnit.MILLISECONDS)

                    },
                    { _: Throwable ->
                        savingDialog.dismiss()
                        Lunabar.with(coordinatorLayout).message(R.string.settings_action_updateTheme_error).show()

                        AndroidSchedulers.mainThread().scheduleDirect( { finishAfterSaveError() }, 500L, TimeUnit.MILLISECONDS)
                    })
        )
    }

    /**
     * Checks only whether the index is present in the reply, not what value it holds.
     */
    private fun containsLowBatteryUnlockIndex(
        unitySettings: UnitySettings
    ): Boolean {
        return unitySettings.containsIndex(UnityParameterIndex.LOW_BATTERY_UNLOCK)
    }

    private fun finishAfterSaveSuccess() {
        finish()
    }

    private fun finishAfterSaveError() {
        finish()
    }

    /**
     * Each emitted lock is turned into an error if it reports a connection error. RxJava's timeout
     * raises an error if 10 seconds pass with no emission. Both errors go to RetryWithDelay, which
     * resubscribes to lock.openBLConnection. The predicate passed to FlowableToSingle checks
     * hasOpenBLConnection.
     */
    internal fun openBLConnection(): Single<Lock> = lock.openBLConnection(null)
        .switchMap { openConnectionOrError(it) }
        .timeout(10, TimeUnit.SECONDS)
        .retryWhen(RetryWithDelay(10, 1750L, TimeUnit.MILLISECONDS))
        .to(FlowableToSingle { lockHasOpenConnection(it) })

    private fun openConnectionOrError(l: Lock): Publisher<Lock> {
        // A non-null error becomes a BluetoothException whose message is the error's toString(),
        // so the retry logic sees it.
        return when (val error: BrabeFenBluetoothManager.GetConnectionError? = l.bluetoothConnectionError) {
            null -> Flowable.just(l)
            else -> Flowable.error(BluetoothException(error.toString()))
        }
    }

    private fun lockHasOpenConnection(lock: Lock): Boolean {
        return lock.hasOpenBLConnection()
    }

    private fun onBackClicked(v: View) = onPerformBackPress()

    companion object {

        // Shared by createIntent and onCreate, so both sides use the same key.
        private val EXTRA_DATA_LOCK_KEY = "com.brabefen.lock_extras_key"
        private val logger = LoggerFactory.getLogger(LowBatteryUnlockActivity::class.java)

        // Only the lock id goes in the intent; the activity loads the full Lock from the
        // repository itself.
        fun createIntent(context: Context, lock: Lock): Intent {
            val intent = Intent(context, LowBatteryUnlockActivity::class.java)
            intent.putExtra(EXTRA_DATA_LOCK_KEY, lock.id)
            return intent
        }
    }
}
