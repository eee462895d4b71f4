package com.brabefen.luna.ui.settings;

import base.LunaBaseActivity;

/** Base of the settings screens; back goes through onPerformBackPress, as on the app's other plain screens. */
public abstract class BaseSettingsActivity extends LunaBaseActivity {
}
