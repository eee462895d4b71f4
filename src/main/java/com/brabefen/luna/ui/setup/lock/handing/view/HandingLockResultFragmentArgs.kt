/*
 * Rebuilds the result step's arguments from a navigation bundle. lockId may be null and
 * enableBreak defaults to false, but result is required.
 */
package com.brabefen.luna.ui.setup.lock.handing.view

import android.os.Bundle
import androidx.core.os.BundleCompat
import androidx.navigation.NavArgs
import com.brabefen.luna.ui.setup.lock.handing.model.HandingResult

/** Arguments of the handing result step (nav_handing_lock: navHandingLockResult). */
data class HandingLockResultFragmentArgs(
    val lockId: String?,
    val result: HandingResult,
    val enableBreak: Boolean,
) : NavArgs {

    /**
     * result is read with BundleCompat by its enum class; if it is missing, an
     * IllegalArgumentException is thrown instead of falling back to a default.
     */
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = HandingLockResultFragmentArgs(
            bundle.getString("lockId"),
            BundleCompat.getSerializable(bundle, "result", HandingResult::class.java)
                ?: throw IllegalArgumentException("Required argument \"result\" is missing"),
            bundle.getBoolean("enableBreak", false),
        )
    }
}
