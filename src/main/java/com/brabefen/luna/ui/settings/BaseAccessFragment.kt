package com.brabefen.luna.ui.settings

import com.brabefen.luna.ui.BaseFragment

/** Base of the pages that show and edit a user's access to a house's devices. */
abstract class BaseAccessFragment : BaseFragment()
