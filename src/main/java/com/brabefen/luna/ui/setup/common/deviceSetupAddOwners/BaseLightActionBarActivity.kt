package com.brabefen.luna.ui.setup.common.deviceSetupAddOwners

import com.brabefen.luna.framework.BaseActivity

/**
 * Base of the setup screens that carry the light action bar (`actionbar_light`) in their own layout; back goes
 * through [onPerformBackPress] as in every app activity.
 */
abstract class BaseLightActionBarActivity : BaseActivity()
