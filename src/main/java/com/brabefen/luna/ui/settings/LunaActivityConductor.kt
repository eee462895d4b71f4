package com.brabefen.luna.ui.settings

import base.BaseActivity

/** Base of the settings screens that drive one lock operation from a view model (master code). */
abstract class LunaActivityConductor : BaseActivity()
