package com.brabefen.luna.ui.setup.lock.remoteFactoryReset.view

import androidx.fragment.app.Fragment
import com.brabefen.luna.R

/** The remote factory reset's progress step, shown while the cloud is asked. */
class RemoteFactoryResetProgressFragment : Fragment(R.layout.fragment_rfr_progress)
