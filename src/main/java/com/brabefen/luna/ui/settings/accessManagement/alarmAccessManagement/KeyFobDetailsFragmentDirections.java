/*
 * Supplies the key fob details page's two navigation actions. Each is an ActionOnlyNavDirections
 * that carries only its action id and no arguments, so the destination pages receive nothing
 * through this route.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.brabefen.luna.R;

/** Where the key fob's details page goes: the fob's area, or its removal. */
public class KeyFobDetailsFragmentDirections {
  private KeyFobDetailsFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionKeyFobDetailsFragmentToSecurityAreaAccessManagement() {
    return new ActionOnlyNavDirections(R.id.action_keyFobDetailsFragment_to_securityAreaAccessManagement);
  }

  @NonNull
  public static NavDirections actionKeyFobDetailsFragmentToUnregisterKeyFobFragment() {
    return new ActionOnlyNavDirections(R.id.action_keyFobDetailsFragment_to_unregisterKeyFobFragment);
  }
}
