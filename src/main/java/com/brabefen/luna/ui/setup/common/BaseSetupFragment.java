package com.brabefen.luna.ui.setup.common;

import com.brabefen.luna.ui.BaseFragment;

/** Common base of the device setup steps' fragments. */
public abstract class BaseSetupFragment extends BaseFragment {
}
