package com.brabefen.luna.alarms.hub_setup.internet_connection;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.brabefen.luna.R;

/**
 * Actions from the choice of the hub's connection: to the Wi-Fi connection page (told whether it opens from the
 * device settings), to the hub's success page, or to the Ethernet cable page.
 */
public class SelectInternetConnectionTypeFragmentDirections {
  private SelectInternetConnectionTypeFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionSelectInternetConnectionTypeToConnectToWiFi(boolean inDeviceSettings) {
    Bundle arguments = new Bundle();
    arguments.putBoolean("inDeviceSettings", inDeviceSettings);
    return new NavDirections() {
      @Override
      public int getActionId() {
        return R.id.action_selectInternetConnectionType_to_connectToWiFi;
      }

      @NonNull
      @Override
      public Bundle getArguments() {
        return arguments;
      }
    };
  }

  @NonNull
  public static NavDirections actionSelectInternetConnectionTypeToToHubSuccessfullySetup() {
    return new ActionOnlyNavDirections(R.id.action_selectInternetConnectionType_to_toHubSuccessfullySetup);
  }

  @NonNull
  public static NavDirections actionSelectInternetConnectionTypeToConnectEthernetCableFragment() {
    return new ActionOnlyNavDirections(R.id.action_selectInternetConnectionType_to_connectEthernetCableFragment);
  }
}
