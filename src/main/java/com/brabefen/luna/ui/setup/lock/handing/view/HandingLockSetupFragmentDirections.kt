/*
 * Builds the navigation action from the setup step to the result step. The caller gets it from the
 * companion and sets its mutable fields, and a new bundle is built from them each time arguments
 * is read.
 */
package com.brabefen.luna.ui.setup.lock.handing.view

import android.os.Bundle
import androidx.navigation.NavDirections
import com.brabefen.luna.R
import com.brabefen.luna.ui.setup.lock.handing.model.HandingResult

/** Navigation actions leaving the handing setup step. */
class HandingLockSetupFragmentDirections private constructor() {

    /** To the result step; the caller sets the outcome before navigating. */
    class ActionNavHandingLockSetupToNavHandingLockResult : NavDirections {
        var lockId: String? = null
        /**
         * Defaults to SUCCESSFUL, so a caller that never sets the outcome sends the success
         * screen.
         */
        var result: HandingResult = HandingResult.SUCCESSFUL
        var enableBreak: Boolean = false

        override val actionId: Int get() = R.id.action_navHandingLockSetup_to_navHandingLockResult

        override val arguments: Bundle
            get() = Bundle().apply {
                putString("lockId", lockId)
                // Stored as a Serializable under "result", the key and type that
                // HandingLockResultFragmentArgs.fromBundle reads back.
                putSerializable("result", result)
                putBoolean("enableBreak", enableBreak)
            }
    }

    companion object {
        @JvmStatic
        fun actionNavHandingLockSetupToNavHandingLockResult() = ActionNavHandingLockSetupToNavHandingLockResult()
    }
}
