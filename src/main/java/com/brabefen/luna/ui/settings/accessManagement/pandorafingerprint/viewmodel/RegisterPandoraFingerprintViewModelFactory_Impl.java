/*
 * Builds RegisterPandoraFingerprintViewModel objects for callers that know only the six per-screen
 * values, by handing those values to a RegisterPandoraFingerprintViewModel_Factory that adds the
 * injected dependencies. Both static methods wrap one new instance in an InstanceFactory, so every
 * get on the returned provider yields that same instance.
 */
package com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.viewmodel;

import com.brabefen.luna.model.SetupResourcesResponse;

import dagger.internal.DaggerGenerated;
import dagger.internal.InstanceFactory;
import dagger.internal.Provider;

@DaggerGenerated
public final class RegisterPandoraFingerprintViewModelFactory_Impl implements RegisterPandoraFingerprintViewModelFactory {
  /**
   * Every create call delegates here, so repositories and dispatchers are obtained from providers
   * at call time, not when this object is built.
   */
  public final RegisterPandoraFingerprintViewModel_Factory viewModelFactory;

  public RegisterPandoraFingerprintViewModelFactory_Impl(
      RegisterPandoraFingerprintViewModel_Factory viewModelFactory) {
    this.viewModelFactory = viewModelFactory;
  }

  public static Provider<RegisterPandoraFingerprintViewModelFactory> createFactoryProvider(
      RegisterPandoraFingerprintViewModel_Factory viewModelFactory) {
    return InstanceFactory.create(new RegisterPandoraFingerprintViewModelFactory_Impl(viewModelFactory));
  }

  /**
   * Arguments keep their declared order; swapping inviteeFirstName and inviteeLastName would still
   * compile because both are String.
   */
  @Override
  public RegisterPandoraFingerprintViewModel create(String inviteeUserId, String lockId,
      String inviteeFirstName, String inviteeLastName, SetupResourcesResponse setupResources,
      Boolean isGroupCredential) {
    return viewModelFactory.get(inviteeUserId, lockId, inviteeFirstName, inviteeLastName, setupResources, isGroupCredential);
  }

  /**
   * Builds the same wrapped instance as createFactoryProvider but returns it under the
   * javax.inject.Provider type.
   */
  public static javax.inject.Provider<RegisterPandoraFingerprintViewModelFactory> create(
      RegisterPandoraFingerprintViewModel_Factory viewModelFactory) {
    return InstanceFactory.create(new RegisterPandoraFingerprintViewModelFactory_Impl(viewModelFactory));
  }
}
