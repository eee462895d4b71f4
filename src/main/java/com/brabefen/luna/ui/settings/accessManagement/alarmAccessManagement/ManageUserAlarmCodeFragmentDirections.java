/*
 * Builds the code page's action to code entry. It reuses the argument Bundle built by the
 * credentials page's matching action and only swaps in this page's action id, so both routes carry
 * the same four keys and values.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.brabefen.luna.R;

/** From the code page to the code entry, to change the code. */
public class ManageUserAlarmCodeFragmentDirections {
  @NonNull
  public static NavDirections actionManageUserAlarmCodeToDigitalPersonalCode(
      @NonNull String alarmId, @NonNull String userId, boolean fromAccessManagement, boolean isEditCode) {
    NavDirections direction = CredentialsProcessingFragmentDirections.actionCredentialsProcessingFragmentToDigitalPersonalCode(
        alarmId, userId, fromAccessManagement, isEditCode);
    return new CredentialsProcessingFragmentDirections.Action(R.id.action_manageUserAlarmCode_to_digitalPersonalCode, direction.getArguments());
  }

  private ManageUserAlarmCodeFragmentDirections() {
  }
}
