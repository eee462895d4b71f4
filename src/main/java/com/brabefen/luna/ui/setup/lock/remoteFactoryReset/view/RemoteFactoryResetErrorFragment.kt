package com.brabefen.luna.ui.setup.lock.remoteFactoryReset.view

import androidx.fragment.app.Fragment
import com.brabefen.luna.R

/** The remote factory reset's general error step; the toolbar leaves the flow. */
class RemoteFactoryResetErrorFragment : Fragment(R.layout.fragment_rfr_general_error)
