package com.brabefen.luna.alarms.hub_setup;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;
import com.brabefen.luna.R;

/** Actions from the alarm's product selector: on to the choice of the hub kit's house. */
public class SetupAlarmViaProductSelectorFragmentDirections {
  private SetupAlarmViaProductSelectorFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionSetupAlarmViaProductSelectorToChooseHouseForAlarmHub() {
    return new ActionOnlyNavDirections(R.id.action_setupAlarmViaProductSelector_to_chooseHouseForAlarmHub);
  }
}
