/*
 * Supplies two navigation requests from the contact-selection screen, each carrying only an action
 * ID and no arguments.
 */
package com.brabefen.luna.ui.settings.entrycode;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.brabefen.luna.R;

public class SelectPinOnlyContactFragmentDirections {
    @NonNull
    public static NavDirections actionCreatePinSelectUserPop() {
        return new ActionOnlyNavDirections(R.id.action_createPinSelectUserPop);
    }

    @NonNull
    public static NavDirections actionSelectUserPinList() {
        return new ActionOnlyNavDirections(R.id.actionSelectUserPinList);
    }
}
