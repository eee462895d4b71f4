/*
 * Keeps an ordered, parcelable list of setup steps with a mutable cursor. The readers clamp at the
 * ends of the list, while the move methods return false and leave the cursor where it is.
 */
package com.brabefen.luna.ui.setup.setupLock

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

import kotlin.math.max
import kotlin.math.min

/**
 *  Holds an ordered list of setup steps and tracks the current position, so the setup flow
 *  can move forward to the next step or back to the previous one.
 */
@Parcelize
class SetupStepContainerImpl(val setupStepList: List<SetupSteps>,
                             val parentNode: SetupStepContainerImpl? = null,
                             internal var index: Int = 0) : StepNode, Parcelable {

    private var nextStep: SetupSteps? = null

    override fun getCurrent(): SetupSteps {
        return setupStepList[index]
    }

    override fun getPrevious(): SetupSteps {
        return setupStepList[max(0, index - 1)]
    }

    override fun getNext(): SetupSteps? {
        // The index is clamped to the last position, so at the end this returns the current step
        // again; an empty list still throws, because size - 1 is -1.
        return setupStepList[min(setupStepList.size - 1, index + 1)]
    }

    override fun setNext(value: SetupSteps?) {
        nextStep = value
    }

    fun incrementStepIndex(): Boolean {
        if (index == setupStepList.size - 1) {
            return false
        }
        index += 1
        return true
    }

    fun decrementStepIndex(): Boolean {
        if (index - 1 < 0) {
            return false
        }
        index -= 1
        return true
    }

    /**
     * This refuses when the cursor is already on the last step, even if the target lies earlier.
     * Otherwise it jumps to the first equal step anywhere in the list, which can move it backward,
     * and returns false if no step matches.
     */
    fun incrementCurrentIndexToStep(setupLockSteps: SetupLockSteps): Boolean {
        if (index == setupStepList.size - 1) {
            return false
        }
        for (i in setupStepList.indices) {
            if (setupLockSteps == setupStepList[i]) {
                index = i
                return true
            }
        }

        return false
    }

    fun decrementCurrentIndexToStep(setupLockSteps: SetupLockSteps): Boolean {
        // This refuses only at index 0; the search below works the same as in the forward version.
        if (index == 0) {
            return false
        }
        for (i in setupStepList.indices) {
            if (setupLockSteps == setupStepList[i]) {
                index = i
                return true
            }
        }

        return false
    }

}
