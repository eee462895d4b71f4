/*
 * Lets the user view and change one lock's re-lock setting over Bluetooth. onCreate finds the lock
 * by the ID in the intent and builds the screen. It then connects and reads the current RELOCK
 * value into reLockEnabled and the switch. Flipping the switch enables Save only when the new
 * state differs from the loaded one, and records it in pendingReLockEnabled; save() reconnects and
 * writes that value. All Rx work sits in one CompositeDisposable that onDestroy disposes, and
 * onPause closes the Bluetooth connection.
 */
package com.brabefen.luna.ui.settings.lock

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import com.quabevan.ble2.proto.UnityParameterIndex
import com.quabevan.ble2.proto.UnitySettings
import com.brabefen.luna.R
import com.brabefen.luna.framework.BaseActivity
import com.brabefen.luna.databinding.ActivityRelockSettingsBinding
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.utils.libextensions.Lunabar
import com.brabefen.luna.utils.rx.FlowableToSingle
import com.brabefen.luna.utils.rx.RetryWithDelay
import com.afollestad.materialdialogs.MaterialDialog
import com.august.ble2.exceptions.BluetoothException
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.EnumSet
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlin.jvm.JvmStatic
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class ReLockSettingsActivity : BaseActivity(), DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {

    companion object {
        @JvmStatic
        fun createIntent(context: Context, lock: Lock): Intent {
            // The extra carries only the lock ID, and onCreate reads it back under the same key to
            // look the lock up in the repository.
            return Intent(context, ReLockSettingsActivity::class.java)
                    .putExtra("com.brabefen.lock_extras_key", lock.getID())
        }

        private val logger: Logger = LoggerFactory.getLogger(ReLockSettingsActivity::class.java)
    }

    private lateinit var lock: Lock
    private lateinit var lockCapabilities: LockCapabilities
    private lateinit var binding: ActivityRelockSettingsBinding

    /**
     * Value last read from the lock. The switch listener compares against it to decide whether
     * Save is enabled.
     */
    private var reLockEnabled = false
    /**
     * Changes only while the switch differs from reLockEnabled. If the user flips the switch back,
     * this keeps the earlier value, but Save is disabled, so it is not sent.
     */
    private var pendingReLockEnabled = false

    @Inject
    lateinit var lockRepository: LockRepository
    private val disposable = CompositeDisposable()

    /**
     * Kept for the life of the screen. save() sets only its re-lock field, and only the RELOCK
     * index is sent with it.
     */
    private var unitySettings = UnitySettings()
    /**
     * Created on first access. createLoadingDialog already calls show() in the builder, so the
     * first access both builds and shows the dialog.
     */
    private val loadingDialog by lazy { createLoadingDialog(this) }
    private val savingDialog by lazy { createSavingDialog(this) }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val lockID = intent.getStringExtra("com.brabefen.lock_extras_key")
        // A null lookup logs, finishes and returns before the layout is inflated. lockCapabilities
        // stays unassigned when getCapabilities() returns null.
        lockRepository.lockFromDB(lockID)?.also { lockFromDB ->
            lock = lockFromDB
            lock.getCapabilities()?.let {
                lockCapabilities = it
            }
        } ?: run {
            logger.error("lock from local database is null")
            finish()
            return
        }

        binding = ActivityRelockSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.reLockSettingsActionBar.headerActionBarTitle.text = getString(R.string.re_lock_settings_page_header)
        binding.reLockSettingsActionBar.headerBackButtonRipple.setOnClickListener { super.onBackPressed() }
        binding.reLockSettingsSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                binding.reLockSettingsMessaging.text = getString(R.string.re_lock_settings_messaging_true)
            } else {
                binding.reLockSettingsMessaging.text = getString(R.string.re_lock_settings_messaging_false)
            }

            // Example: the loaded value is true. Unchecking enables Save and sets pending to
            // false. Checking again matches reLockEnabled, so Save is disabled and pending keeps
            // false.
            if (reLockEnabled == isChecked) {
                binding.reLockSettingsSave.isEnabled = false
            } else {
                binding.reLockSettingsSave.isEnabled = true
                pendingReLockEnabled = isChecked
            }
        }
        binding.reLockSettingsSave.setOnClickListener { save() }

        // Fetch current lock setting
        loadingDialog.show()
        // Connect first, then read RELOCK on that connection. The result is handled on the main
        // thread because it updates views.
        disposable.add(connectToLock()
                .flatMap { fetchReLockEnabled(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { reLockEnabled ->
                            this.reLockEnabled = reLockEnabled
                            // If this changes the checked state, the listener runs while
                            // reLockEnabled already equals isChecked, so Save stays disabled. The
                            // message is set below as well, because the listener does not fire
                            // when the state is unchanged.
                            binding.reLockSettingsSwitch.isChecked = this.reLockEnabled
                            if (reLockEnabled) {
                                binding.reLockSettingsMessaging.text = getString(R.string.re_lock_settings_messaging_true)
                            } else {
                                binding.reLockSettingsMessaging.text = getString(R.string.re_lock_settings_messaging_false)
                            }
                            loadingDialog.dismiss()
                        },
                        {
                            logger.error("Error while getting re lock info", it)
                            loadingDialog.dismiss()
                            Lunabar.with(binding.coordinatorLayoutA)
                                    .message(R.string.snackbar_fail_lock)
                                    .show()
                            // The 500 ms delay leaves the failure snackbar visible briefly before
                            // the screen closes.
                            AndroidSchedulers.mainThread().scheduleDirect({ finish() }, 500, TimeUnit.MILLISECONDS)
                        }
                ))
    }

    override fun onPause() {
        super.onPause()
        // Drops the link when the screen leaves the foreground. A later save() opens it again
        // through connectToLock().
        lock.closeBLConnection()
    }


    override fun onDestroy() {
        disposable.dispose()
        super.onDestroy()
    }

    /**
     * Any dialog that reports to this listener closes the whole screen, as does onCancel below.
     */
    override fun onDismiss(dialog: DialogInterface) {
        this.finish()
    }

    override fun onCancel(dialog: DialogInterface) {
        this.finish()
    }

    private fun createLoadingDialog(activity: Activity): MaterialDialog {
        // The builder's show() returns a dialog that is already on screen.
        return MaterialDialog.Builder(activity)
                .title(R.string.loading_lock_dialog_title)
                .content(R.string.loading_lock_dialog_content).progress(true, 100)
                .show()
    }

    private fun createSavingDialog(activity: Activity): MaterialDialog {
        return MaterialDialog.Builder(activity)
                .title(R.string.lock_saving_dialog_title)
                .content(R.string.lock_saving_dialog_content)
                .progressIndeterminateStyle(true)
                .progress(true, 100).show()
    }

    private fun save() {
        savingDialog.show()
        // The value is set before connecting, so every retry sends the same settings object.
        unitySettings.setReLock(pendingReLockEnabled)
        disposable.add(connectToLock().flatMap { lock -> lock.sendSetUnitySettings(EnumSet.of(UnityParameterIndex.RELOCK), unitySettings) }
                .retryWhen(RetryWithDelay(3, 3L, TimeUnit.SECONDS))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            savingDialog.dismiss()
                            Lunabar.with(binding.coordinatorLayoutA)
                                    .message(R.string.snackbar_success_lock)
                                    .show()
                            AndroidSchedulers.mainThread().scheduleDirect({ finish() }, 500, TimeUnit.MILLISECONDS)
                        }, {
                    Lunabar.with(binding.coordinatorLayoutA)
                            .message(R.string.snackbar_failure_lock)
                            .show()
                    savingDialog.dismiss()
                    AndroidSchedulers.mainThread().scheduleDirect({ finish() }, 500, TimeUnit.MILLISECONDS)
                }
                ))
    }

    private fun connectToLock(): Single<Lock> {
        // A connection error on the emitted lock is turned into a BluetoothException, so it fails
        // the stream and triggers a retry instead of passing on a broken lock.
        return lock.openBLConnection(null)
                .switchMap { theLock ->
                    val bluetoothConnectionError = theLock.bluetoothConnectionError
                    if (bluetoothConnectionError == null) {
                        Flowable.just(theLock)
                    } else {
                        Flowable.error<Lock>(BluetoothException(bluetoothConnectionError.toString()))
                    }
                }
                .timeout(10, TimeUnit.SECONDS)
                .retryWhen(RetryWithDelay(10, 1750, TimeUnit.MILLISECONDS))
                .to(FlowableToSingle<Lock> { it.hasOpenBLConnection() })
    }

    private fun fetchReLockEnabled(lock: Lock): Single<Boolean> {
        // Requests only the RELOCK parameter and maps the response to its re-lock flag.
        return lock.getUnitySettings(EnumSet.of(UnityParameterIndex.RELOCK))
                .map { response -> response.isReLockEnabled() }
    }
}
