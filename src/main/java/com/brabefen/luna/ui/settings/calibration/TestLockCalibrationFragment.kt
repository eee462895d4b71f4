package com.brabefen.luna.ui.settings.calibration

import androidx.fragment.app.Fragment
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.annotation.UiThread
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.brabefen.ble2.LockAction
import com.brabefen.ble2.proto.DoorState
import com.brabefen.luna.R
import com.brabefen.luna.ble2.PersistentLockConnection
import com.brabefen.luna.databinding.FragmentCalibrationLockTestBinding
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.LockStatus
import com.brabefen.luna.model.capability.supportsUnlockAndUnlatch
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.animation.LottieLockView
import com.brabefen.luna.ui.main.house.lock.getAnimationFinderBy
import com.brabefen.luna.ui.settings.lock.unity.UnityLostKeyActivity
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.rx.Rx
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A fragment for testing the lock calibration. It walks the user through
 * locking and unlocking the lock and, when door sense calibration was performed,
 * opening and closing the door in front of the lock.
 */
@SuppressLint("CheckResult")
@AndroidEntryPoint
@Suppress("TooManyFunctions", "LongMethod")
class TestLockCalibrationFragment : Fragment() {

    @Inject
    lateinit var lockRepository: LockRepository
    lateinit var lockImageView: LottieLockView
    lateinit var prompt: TextSwitcher
    lateinit var lockStateText: TextSwitcher
    lateinit var unlatchButton: TextView
    lateinit var lock: Lock
    var doorState: DoorState = DoorState.UNKNOWN
    lateinit var lockObserver: Disposable
    /**
     * Flag is set when door sense calibration has been performed and this step verifies the data provided
     */
    private var doorSenseCalibration = false
    /**
     * Set once the lock has reached UNLOCKED and the test can begin
     */
    var startTest = false
    /**
     * The set of atomic operations that will be performed on the lock for verifying the calibration
     */
    lateinit var desiredLockAndDoorStates: MutableList<Any>
    /**
     * The atomic state we are waiting on before a complete call is sent
     */
    lateinit var desiredLockAndDoorState: Any
    /**
     * Used for ensuring that a loop is not encountered with sending commands
     */
    var numOperations = 0
    /**
     * Used while issuing commands to the lock so that connections can be safely exchanged and resent if necessary
     */
    lateinit var persistentLockConnection: PersistentLockConnection
    /**
     * Set to true when the test is complete
     */
    val completion = MutableLiveData<Boolean>()

    companion object {
        const val BUNDLE_KEY_DOOR_SENSE_CALIBRATION_FLAG =
            "BUNDLE_KEY_DOOR_SENSE_CALIBRATION_FLAG"
        const val MAX_NUM_OPERATIONS = 4
        private val logger: Logger =
            LoggerFactory.getLogger(TestLockCalibrationFragment::class.java)
        fun newInstance(lock: Lock, testDoorState: Boolean) =
                TestLockCalibrationFragment().apply {
                    val args = Bundle()
                    // This key must match the one read in onCreate.
                    args.putString("com.brabefen.lock_extras_key", lock.id)
                    args.putBoolean(
                        BUNDLE_KEY_DOOR_SENSE_CALIBRATION_FLAG,
                        testDoorState
                    )
                    arguments = args
                }
    }

    private fun onUnlatchButtonClicked(view: View) {
        unlatch()
    }

    private fun onCompleteButtonClicked(view: View) {
        complete()
    }

    private fun onLockImageClicked(view: View) {
        operateLock()
    }

    @UiThread
    private fun refreshLockView() {
        lockImageView.doorState = doorState
        lockImageView.lockStatus = lock.lockStatus
        context?.let {
            lockStateText.setText(
                lockImageView.lockAndDoorStateAnimationFinder.getStateString(
                    lock.lockStatus,
                    doorState,
                    it
                )
            )
        }
        // The button appears only when the lock supports unlatch and is UNLOCKED, the same
        // condition unlatch() checks.
        if (lock.capabilities?.supportsUnlockAndUnlatch() == true
            && lock.lockStatus == LockStatus.UNLOCKED
        ) {
            unlatchButton.visibility = View.VISIBLE
        } else {
            unlatchButton.visibility = View.GONE
        }
    }

    private fun onLockUpdated(lock: Lock) {
        this.lock = lock
        // Until the lock reports UNLOCKED, each update checks the status again. When the lock is
        // LOCKED, an UNLOCK is sent first. Once startTest is true it is never reset here.
        if (!startTest) {
            if (!handleLockStatus(lock.lockStatus)) {
                requestLockStatus()
            }
        }
        // DoorState starts as UNKNOWN, so the first reported door state counts as a change and is
        // checked against the desired state.
        if (lock.doorState != doorState) {
            doorState = lock.doorState
            advanceDesiredState()
        }
        refreshLockView()
        updatePrompt()
    }

    private fun onLockError(e: Throwable) {
        logger.error(e.localizedMessage)
    }

    /**
     * Issues a command to the lock to perform one of the available [LockAction]
     * State is also checked so that the calibration test does not loop indefinitely between operations
     *
     * @param action One of the [LockAction] to be issued to the lock
     */
    private fun sendLockAction(action: LockAction) {
        // The BLE call runs on the IO dispatcher. View updates and state advancing switch back to
        // Main because they touch views and the @UiThread state list.
        lifecycleScope.launch(Dispatchers.IO) {
            persistentLockConnection.ensureBLEConnection(lock.sendLockActionRx(action)).let {
                when (it) {
                    is AuResult.Failure -> logger.error(it.error.localizedMessage)
                    else -> {
                        logger.debug("Successfully sent $action")
                        // Only successful sends once the test has started count toward
                        // MAX_NUM_OPERATIONS; the UNLOCK that readies a LOCKED lock does not. Failed
                        // sends are logged and leave the count and the desired state unchanged.
                        if (startTest) numOperations++
                        withContext(Dispatchers.Main) {
                            refreshLockView()
                            advanceDesiredState()
                        }
                    }
                }
            }
        }
    }

    /**
     * If the lock is already UNLOCKED then we can begin the calibration process
     * If the lock is LOCKED, we issue the command to put it in UNLOCKED state
     *
     * @param lockStatus the status of the lock for getting the calibration in the correct mode
     */
    private fun handleLockStatus(lockStatus: LockStatus): Boolean {
        if (lockStatus == LockStatus.UNLOCKED) {
            startTest = true
        } else if (lockStatus == LockStatus.LOCKED) {
            sendLockAction(LockAction.UNLOCK)
        }
        return startTest
    }

    /**
     * Requests the lock status and subscribes to lock events again if the observer was disposed
     */
    private fun requestLockStatus() {
        lifecycleScope.launch(Dispatchers.IO) {
            persistentLockConnection.ensureBLEConnection(lock.sendGetLockStatusRx()).let {
                when (it) {
                    is AuResult.Failure -> logger.error("Unable to get lock status")
                    else -> {
                        logger.debug("Successfully retrieved status: {}", (it as AuResult.Success<*>).value)
                        // The observer is disposed at ON_STOP, so a successful status read
                        // reattaches it when the fragment is visible again.
                        if (lockObserver.isDisposed) {
                            logger.debug("Lock observer disposed. Subscribing to lock events.")
                            lockObserver = subscribeLockUpdates()
                        }
                    }
                }
            }
        }
    }

    @UiThread
    private fun updatePrompt() {
        if (startTest) {
            // Door prompts take priority. The lock prompt follows the current status, so the user
            // is always told to do the opposite of what the lock shows.
            if (desiredLockAndDoorState == DoorState.OPEN) {
                prompt.setText(resources.getText(R.string.ca_test_lock_prompt_open))
            } else if (desiredLockAndDoorState == DoorState.CLOSED) {
                prompt.setText(resources.getText(R.string.ca_test_lock_prompt_close))
            } else {
                when (lock.lockStatus) {
                    LockStatus.UNLOCKED ->
                        prompt.setText(resources.getText(R.string.ca_test_lock_lock_the_lock))
                    LockStatus.LOCKED -> prompt.setText(resources.getText(R.string.ca_test_lock_unlock_the_lock))
                    else -> {}
                }
            }
        }
    }

    @UiThread
    fun complete() {
        completion.value = true
    }

    @UiThread
    private fun initDesiredStates() {
        // The list order is the order the user is asked to act. For example, with door sense it is
        // lock, unlock, open the door, then close it.
        desiredLockAndDoorStates = if (doorSenseCalibration) {
            mutableListOf<Any>(
                LockStatus.LOCKED, LockStatus.UNLOCKED, DoorState.OPEN, DoorState.CLOSED
            )
        } else {
            mutableListOf<Any>(
                LockStatus.LOCKED, LockStatus.UNLOCKED
            )
        }
        desiredLockAndDoorState = desiredLockAndDoorStates.first()
        updatePrompt()
    }

    @UiThread
    private fun advanceDesiredState() {
        // Once the test has started, a step is satisfied when either the lock status or the door
        // state equals it. LockStatus and DoorState values are never equal to each other, so only
        // the matching kind can advance the list.
        if (startTest && (lock.lockStatus == desiredLockAndDoorState ||
            lock.doorState == desiredLockAndDoorState)
        ) {
            desiredLockAndDoorStates.remove(desiredLockAndDoorState)
            // The test completes when every state has been reached, or once four commands have
            // succeeded, even if states remain. Door movements never add to numOperations.
            if (desiredLockAndDoorStates.size != 0 && numOperations < MAX_NUM_OPERATIONS) {
                desiredLockAndDoorState = desiredLockAndDoorStates.first()
                updatePrompt()
            } else {
                complete()
            }
        }
    }

    private fun subscribeLockUpdates(): Disposable {
        return lock.lockStateUpdates()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(Rx.autoDispose(this, Lifecycle.Event.ON_STOP))
            .subscribe({ onLockUpdated(it) }, { onLockError(it) })
    }

    /**
     * Send [LockAction.UNLATCH] to the lock if the lock state is UNLOCKED
     * || The only way to unlatch is to unlock
     * || Locking from unlatched will be same as a normal lock
     */
    fun unlatch() {
        if (lock.lockStatus == LockStatus.UNLOCKED) {
            sendLockAction(LockAction.UNLATCH)
        } else {
            logger.debug("Unlatch button only used for UNLOCKED to UNLATCHED")
        }
    }

    /**
     * Send [LockAction.UNLOCK], [LockAction.LOCK]
     * to the lock based on the current state while testing
     */
    fun operateLock() {
        // An UNLATCHED lock is locked the same way as an UNLOCKED one.
        val action = when (lock.lockStatus) {
            LockStatus.LOCKED -> {
                LockAction.UNLOCK
            }
            LockStatus.UNLOCKED -> {
                LockAction.LOCK
            }
            LockStatus.UNLATCHED -> {
                LockAction.LOCK
            }
            LockStatus.NEEDS_KEY_EXCHANGE -> {
                // Request code 10 must match the branch in onActivityResult that resubscribes
                // after the key exchange.
                startActivityForResult(
                    UnityLostKeyActivity.createIntent(
                        requireContext(), lock
                    ), 10
                )
                null
            }
            else -> {
                logger.debug("Inoperable lock state: ${lock.lockStatus}")
                // Ensure that the connection is valid
                requestLockStatus()
                null
            }
        }
        // Key exchange and inoperable states give null, so no command is sent for them.
        action?.run { sendLockAction(this) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        logger.debug("on activity result\uff0crequestCode = $requestCode")
        when (requestCode) {
            10 -> {
                // Resubscribes after returning from the key exchange screen, since the previous
                // subscription ended at ON_STOP.
                this.lockObserver = this.subscribeLockUpdates()
            }
            else -> {
                logger.info("The request code is not what we expect, we don't need to do anything")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // lock and persistentLockConnection are lateinit and used from onCreateView onward, so the
        // id in the arguments must resolve to a stored lock.
        lockRepository.lockFromDB(arguments?.getString("com.brabefen.lock_extras_key"))?.let {
            this.lock = it
            persistentLockConnection =
                PersistentLockConnection(it)
        }
        arguments?.let {
            doorSenseCalibration =
                it.getBoolean(BUNDLE_KEY_DOOR_SENSE_CALIBRATION_FLAG)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val binding = FragmentCalibrationLockTestBinding.inflate(inflater)
        lockImageView = binding.calibrationLockTestLockimage
        prompt = binding.calibrationLockTestMessage
        lockStateText = binding.calibrationLockTestState
        unlatchButton = binding.calibrationLockTestUnlatchButton
        lockImageView.setOnClickListener(::onLockImageClicked)
        unlatchButton.setOnClickListener(::onUnlatchButtonClicked)
        // Without capabilities, the view keeps its existing animation finder, which
        // refreshLockView uses for the state text.
        lock.capabilities?.let {
            lockImageView.lockAndDoorStateAnimationFinder = getAnimationFinderBy(it)
        }
        // The observer must exist before requestLockStatus can check isDisposed. initDesiredStates
        // must run before the first update reaches advanceDesiredState. Updates are posted to the
        // main thread, so they arrive after this method returns.
        lockObserver = subscribeLockUpdates()
        initDesiredStates()
        // This overwrites any prompt. updatePrompt sets nothing here because startTest is still
        // false.
        prompt.setText(resources.getText(R.string.ca_test_lock_complete_test))
        // The complete button lives in the host activity's layout, not in this fragment's binding.
        activity?.findViewById<ImageView>(R.id.dialog_flow_step_action_message)?.setOnClickListener { view ->
            onCompleteButtonClicked(view)
        }
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // The lock subscription ends at ON_STOP, so it is made again when the fragment comes back,
        // unless onActivityResult already did.
        if (lockObserver.isDisposed) lockObserver = subscribeLockUpdates()
    }

    override fun onDestroy() {
        // Shuts down the connection before the fragment is torn down. Commands still in flight were
        // cancelled with the fragment's lifecycle scope just before this.
        persistentLockConnection.shutdown()
        super.onDestroy()
    }
}
