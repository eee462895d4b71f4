/*
 * Plays Lottie lock animations chosen from the current lock status and door state. Each setter
 * stores its value, asks the animation finder for the combined state and passes it to
 * animateTransition. That method picks the next file from the last animated state and either loads
 * it at once or appends a follow-up to animationQueue. Loading reads the asset on a one-thread
 * executor and posts the result to the main looper, where applyComposition installs it, sets
 * looping and speed, and starts playback. When a clip ends, the listener takes the next queued
 * file and loads it the same way, so queued clips play in order.
 */
package com.brabefen.luna.ui.animation

import android.animation.Animator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.annotation.VisibleForTesting
import com.brabefen.ble2.proto.DoorState
import com.brabefen.luna.model.LockStatus
import com.brabefen.luna.model.bridge.RemoteLockStatus
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.ui.animation.animationFinders.LockAndDoorState
import com.brabefen.luna.ui.animation.animationFinders.LockAndDoorStateAnimationFinder
import com.brabefen.luna.ui.animation.animationFinders.StandardLockAndDoorStateAnimationFinder
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieResult
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * We are utilizing a LottieAnimationView in order to render our animations to a Lock View.
 * The [setLockStatus] and [setDoorState] methods update the state, and a new animation will
 * be triggered if any state has changed.
 */

class LottieLockView(context: Context, attributeSet: AttributeSet?) : LottieAnimationView(context, attributeSet) {

    /**
     * Shared helpers take the view as a parameter, so the loader and applier can run on any
     * instance from the executor or handler.
     */
    companion object {
        internal val LOG: Logger = LoggerFactory.getLogger(LottieLockView::class.java)
        const val FAST_SPEED = 2.0f
        const val NORMAL_SPEED = 1.0f

        // Default time for opening the latch when pulling the door open
        const val DEFAULT_LATCH_PULL_TIME = 5

        /**
         * Reads the feature flag once per view through the lazy path, so changing the flag later
         * does not switch folders for an existing view.
         */
        private fun selectAssetFolder(): String =
            if (AppFeaturesModel.isEnableNewLockAnimation())
                "lottie/terra_lock_states_new/"
            else
                "lottie/terra_lock_states/"

        private fun loadComposition(lockView: LottieLockView, loop: Boolean, file: String) {

            // Blocking read and parse of the asset, which is why it runs on the executor thread
            // rather than the main thread.
            val compositionResult = LottieCompositionFactory.fromAssetSync(
                lockView.context,
                lockView.path.plus(file)
            )

            LOG.debug("starting to play {}", file)

            // View changes must happen on the main thread, so only the finished result crosses
            // over through the handler.
            lockView.mainHandler.post {
                applyComposition(compositionResult, lockView, loop, file)
            }
        }

        private fun applyComposition(
            compositionResult: LottieResult<LottieComposition>,
            lockView: LottieLockView,
            loop: Boolean,
            file: String
        ) {

            // A failed load leaves value null, and the current animation keeps playing with
            // nothing applied.
            compositionResult.value?.let {
                lockView.setComposition(it)
                lockView.cancelAnimation()
                // A repeat count of -1 is Lottie's infinite repeat, while 0 plays the clip once.
                lockView.repeatCount = if (loop) -1 else 0
                if (file == "i1.json" && lockView.speed != FAST_SPEED) {
                    // Stretches i1 to fit the latch pull time: with the default 5, speed is 1.0 /
                    // (5 - 1.5) ≈ 0.29. This is skipped when the listener has already forced
                    // FAST_SPEED because more clips are waiting.
                    lockView.speed = NORMAL_SPEED / (lockView.latchPullTime - 1.5f)
                }
                // t10 and t13 are always followed by i1, so the listener is attached to start it
                // when they end.
                if (file == "t10.json" || file == "t13.json") {
                    lockView.animationQueue.add("i1.json")
                    lockView.addAnimatorListener(lockView.animatorListener)
                }

                // Runs after setComposition so the new clip begins at startProgress instead of
                // frame zero.
                lockView.setMinProgress(lockView.startProgress)
                lockView.playAnimation()
            }
        }
    }

    /**
     * One thread keeps loads in submission order, so their posted results also apply in that
     * order. It ends once idle for a second, so a view that is gone leaves no live thread behind.
     */
    @VisibleForTesting
    val animationExecutor: ExecutorService =
        ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS, LinkedBlockingQueue()).apply { allowCoreThreadTimeOut(true) }
    /**
     * Targets the main looper, so posts made from the executor thread run on the UI thread.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    private val path: String by lazy { selectAssetFolder() }

    /**
     * FIFO of follow-up file names; the head is removed in onAnimationEnd and loaded next.
     */
    private val animationQueue = ArrayList<String>()

    var lockAndDoorStateAnimationFinder: LockAndDoorStateAnimationFinder = StandardLockAndDoorStateAnimationFinder()
    /**
     * Last end state requested, used only to drop repeated requests for the same state.
     */
    private var currentLockAndDoorState: LockAndDoorState? = null
    /**
     * State whose animation was last started, used as the "from" side when asking the finder for a
     * transition.
     */
    private var lockAndDoorState: LockAndDoorState = LockAndDoorState.NO_STATE

    /**
     * File currently playing or about to load; loadAnimationAsync reads it when it queues a job.
     */
    private var animationFile: String = "s0.json"

    // Time for opening the latch when pulling the door open
    var latchPullTime = DEFAULT_LATCH_PULL_TIME

    private val animatorListener = object : Animator.AnimatorListener {
        override fun onAnimationCancel(animation: Animator) {
        }

        // Does nothing when the queue is empty, so the chain stops after the last queued clip.
        override fun onAnimationEnd(animation: Animator) {
            if (animationQueue.isNotEmpty()) {
                animationFile = animationQueue.removeAt(0)
                // Forces fast playback of i1 only when something still waits behind it, so the
                // chain catches up.
                if (animationQueue.isNotEmpty() && animationFile == "i1.json") {
                    speed = FAST_SPEED
                }

                // Looping is decided from the newly dequeued file, not the one that just ended.
                loadAnimationAsync(isLoopingAnimation())
            }
        }

        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
        }
    }

    internal var lockStatus: LockStatus = LockStatus.UNKNOWN

    internal var doorState: DoorState = DoorState.UNKNOWN

    var startProgress: Float = 0f
        set(value) {
            field = value
            setMinProgress(value)
        }

    private fun resolveLockAndDoorState(): LockAndDoorState {
        return lockAndDoorStateAnimationFinder.getLockAndDoorState(lockStatus, doorState)
    }

    fun getDoorState(): DoorState = doorState

    fun getLockStatus(): LockStatus = lockStatus

    fun setDoorState(doorState: DoorState) {
        this.doorState = doorState
        LOG.info("set door state: $doorState")
        animateTransition(resolveLockAndDoorState())
    }

    fun setLockStatus(lockStatus: LockStatus) {
        // Remaps two status pairs based on the previous value: UNLATCHING followed by UNLOCKED
        // becomes UNLATCHED, and UNLATCHED followed by UNLOCKING becomes LATCHING.
        this.lockStatus = if (this.lockStatus == LockStatus.UNLATCHING && lockStatus == LockStatus.UNLOCKED) {
            LockStatus.UNLATCHED
        } else if (this.lockStatus == LockStatus.UNLATCHED && lockStatus == LockStatus.UNLOCKING) {
            LockStatus.LATCHING
        } else {
            lockStatus
        }

        LOG.info("set look state: $lockStatus")
        animateTransition(resolveLockAndDoorState())
    }

    /**
     * Sets both fields directly without the remapping in setLockStatus, and animates only if
     * either value differs.
     */
    fun setStatusFromRemote(remoteLockStatus: RemoteLockStatus) {
        val existingDoorState = doorState
        val existingLockState = lockStatus
        val doorState = remoteLockStatus.doorState
        val lockStatus = remoteLockStatus.lockState

        if (existingDoorState != doorState || existingLockState != lockStatus) {
            LOG.debug("door status: $existingDoorState -> $doorState")
            LOG.debug("lock status:  $existingLockState -> $lockStatus")
            this.doorState = doorState
            this.lockStatus = lockStatus
            animateTransition(resolveLockAndDoorState())
        }
    }

    fun animateTransition(endState: LockAndDoorState) {

        LOG.debug("animateTransition to endstate: $endState")

        // Listeners are cleared only when nothing is queued, so a pending chain keeps its
        // end-of-clip hook.
        if (animationQueue.isEmpty()) {
            removeAllAnimatorListeners()
        }

        if (currentLockAndDoorState == endState) return
        currentLockAndDoorState = endState

        val nextAnimationFile = lockAndDoorStateAnimationFinder.findAnimation(lockAndDoorState, endState)
        LOG.debug("[Circle.animation] animate $animationFile -> $nextAnimationFile")

        // When i1 is playing and t17 is next, or i1 is still queued, the new clip is appended
        // instead of cutting in. lockAndDoorState is not advanced on this path.
        if (
                (nextAnimationFile == "t17.json" && animationFile == "i1.json") ||
                (animationQueue.contains("i1.json"))
        ) {
            speed = FAST_SPEED

            // Going from DOOR_CLOSED_LOCK_OPEN to DOOR_CLOSED_LOCK_CLOSED queues t8 and not t17.
            if (lockAndDoorState == LockAndDoorState.DOOR_CLOSED_LOCK_OPEN && endState == LockAndDoorState.DOOR_CLOSED_LOCK_CLOSED) {
                animationQueue.add("t8.json")
            } else {
                animationQueue.add("t17.json")
            }
            addAnimatorListener(animatorListener)
        } else if (nextAnimationFile == "r3.json" && animationQueue.contains("t17.json")) {
            // t17 is already queued; nothing to do
        } else {
            when {
                // Skips reloading a clip that is already set, except s0, which always reloads.
                nextAnimationFile == animationFile && nextAnimationFile != "s0.json" -> {
                    // No animation change necessary
                }
                else -> {
                    animationFile = nextAnimationFile
                    lockAndDoorState = endState
                    loadAnimationAsync(isLoopingAnimation())
                }
            }
        }
    }

    @VisibleForTesting
    fun testExecuteAnimation(autoLoop: Boolean) {
        loadAnimationAsync(autoLoop)
    }

    fun loadAnimationAsync(autoLoop: Boolean) {
        LOG.debug("loading from filesystem")
        // Speed resets only when nothing is queued, so FAST_SPEED set for a chain survives the
        // load.
        if (animationQueue.isEmpty()) {
            speed = NORMAL_SPEED
        }
        if (!animationExecutor.isShutdown) {
            // Copies the file name now, so later changes to animationFile do not alter this queued
            // job.
            val file = animationFile
            animationExecutor.execute { loadComposition(this, autoLoop, file) }
        }
    }

    fun isLoopingAnimation(): Boolean {
        // Only the listed files loop forever; all others play once.
        return when (animationFile) {
            "r0.json",
            "r1.json",
            "r2.json",
            "r3.json",
            "r4.json",
            "r5.json",
            "r7.json"
            -> true
            else -> false
        }
    }
}
