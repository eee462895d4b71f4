/*
 * Builds an XmWifiSetupViewModel with a lock serial number and lock id given at call time; the
 * @Assisted names keep the two String parameters apart.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory

@AssistedFactory
interface XmWifiSetupViewModelFactory {
    fun create(
        @Assisted("lockSerialNumber") lockSerialNumber: String,
        @Assisted("lockId") lockId: String
    ): XmWifiSetupViewModel
}
