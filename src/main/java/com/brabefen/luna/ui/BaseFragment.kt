package com.brabefen.luna.ui

import androidx.fragment.app.Fragment

/** Common base of the app's plain (non-list) fragments. */
open class BaseFragment : Fragment()
