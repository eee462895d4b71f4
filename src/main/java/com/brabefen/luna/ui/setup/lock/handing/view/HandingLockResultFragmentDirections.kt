package com.brabefen.luna.ui.setup.lock.handing.view

import android.os.Bundle
import androidx.navigation.NavDirections
import com.brabefen.luna.R

/** Navigation actions leaving the handing result step. */
class HandingLockResultFragmentDirections private constructor() {

    /** Back to the setup step to retry; handing = true has it tell the lock at once. */
    class ActionNavHandingLockResultToNavHandingLockSetup : NavDirections {
        var lockId: String? = null
        var handing: Boolean = false

        override val actionId: Int get() = R.id.action_navHandingLockResult_to_navHandingLockSetup

        override val arguments: Bundle
            get() = Bundle().apply {
                putString("lockId", lockId)
                putBoolean("handing", handing)
            }
    }

    companion object {
        @JvmStatic
        fun actionNavHandingLockResultToNavHandingLockSetup() = ActionNavHandingLockResultToNavHandingLockSetup()
    }
}
