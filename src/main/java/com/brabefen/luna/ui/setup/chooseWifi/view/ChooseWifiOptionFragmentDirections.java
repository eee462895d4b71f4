/*
 * Gives the navigation action from the Wi-Fi options screen to the existing-bridge list, with no
 * arguments attached.
 */
package com.brabefen.luna.ui.setup.chooseWifi.view;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.brabefen.luna.R;

public class ChooseWifiOptionFragmentDirections {
  @NonNull
  public static NavDirections actionChooseWifiSetupBridgeToChooseExistBridgeList() {
    // ActionOnlyNavDirections carries only the action id and an empty Bundle, so the destination
    // receives no model or lock id.
    return new ActionOnlyNavDirections(R.id.action_chooseWifiSetupBridge_to_chooseExistBridgeList);
  }
}
