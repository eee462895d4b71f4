/*
 * Carries a partner and a setup result between screens as navigation arguments. toBundle writes
 * both as Parcelables under fixed keys, and fromBundle reads them back under the same keys, so the
 * two must stay in step. Both arguments are required, and the Builder offers no defaults.
 */
package com.brabefen.luna.ui.setup.brabeFenAccessV2.amazon

import android.os.Bundle
import androidx.navigation.NavArgs
import com.brabefen.luna.model.brabeFenAccess.BrabeFenAccessPartner

/** The arguments of the key service's result screens: the partner and the setup's result. */
class BaseByAmazonFragmentArgs(
    val partner: BrabeFenAccessPartner,
    val setupResultByAmazon: SetupResultByAmazon
) : NavArgs {

    fun toBundle(): Bundle = Bundle().apply {
        putParcelable(KEY_PARTNER, partner)
        putParcelable(KEY_SETUP_RESULT, setupResultByAmazon)
    }

    /**
     * Holds both arguments and builds them unchanged; it adds nothing to the constructor.
     */
    class Builder(private val partner: BrabeFenAccessPartner, private val setupResultByAmazon: SetupResultByAmazon) {
        fun build() = BaseByAmazonFragmentArgs(partner, setupResultByAmazon)
    }

    companion object {
        /**
         * These keys must match between toBundle and fromBundle.
         */
        private const val KEY_PARTNER = "partner"
        private const val KEY_SETUP_RESULT = "setupResultByAmazon"

        @JvmStatic
        fun fromBundle(bundle: Bundle): BaseByAmazonFragmentArgs {
            // Setting this class's loader lets getParcelable find the parcelable classes when the
            // bundle is unparcelled.
            bundle.classLoader = BaseByAmazonFragmentArgs::class.java.classLoader
            // A missing or null argument throws IllegalArgumentException naming it, instead of
            // building args with a hole.
            val partner = bundle.getParcelable<BrabeFenAccessPartner>(KEY_PARTNER)
                ?: throw IllegalArgumentException("Argument \"partner\" is missing")
            val result = bundle.getParcelable<SetupResultByAmazon>(KEY_SETUP_RESULT)
                ?: throw IllegalArgumentException("Argument \"setupResultByAmazon\" is missing")
            return BaseByAmazonFragmentArgs(partner, result)
        }
    }
}
