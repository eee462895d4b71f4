/*
 * Gives the key fob registration page its single exit: an argument-free action to the fob's
 * details page, built from the action id alone.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.brabefen.luna.R;

/** Where a key fob's registration goes: the registered fob's details. */
public class RegisterKeyFobFragmentDirections {
  private RegisterKeyFobFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionRegisterKeyFobFragmentKeyFobDetailsFragment() {
    return new ActionOnlyNavDirections(R.id.action_registerKeyFobFragment_keyFobDetailsFragment);
  }
}
