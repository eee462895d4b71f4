/*
 * Creates RegisterPandoraFingerprintViewModel instances by joining six caller-supplied values with
 * seven dependencies drawn from providers. The constructor only stores providers, so nothing is
 * resolved until get runs. get calls each provider once per view model and passes everything to
 * newInstance. newInstance is the single place that calls the view-model constructor, so its
 * argument order must match that constructor's parameters.
 */
package com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.viewmodel;

import com.brabefen.luna.model.SetupResourcesResponse;
import com.brabefen.luna.network.http.BrandedUrlCreator;
import com.brabefen.luna.repository.CredentialRepository;
import com.brabefen.luna.repository.DeviceResourceRepository;
import com.brabefen.luna.repository.KeypadRepository;
import com.brabefen.luna.repository.LockRepository;

import dagger.internal.DaggerGenerated;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

/**
 * The two qualifiers tell apart the IO and main CoroutineDispatcher bindings, which share one
 * type.
 */
@ScopeMetadata
@QualifierMetadata({
    "com.brabefen.luna.dagger.IODispatcher",
    "com.brabefen.luna.dagger.MainDispatcher"
})
@DaggerGenerated
public final class RegisterPandoraFingerprintViewModel_Factory {
  // Providers are stored instead of values so each get call asks for its dependencies afresh;
  // whether a new object comes back depends on the binding behind each provider.
  public final Provider<LockRepository> lockRepositoryProvider;

  public final Provider<DeviceResourceRepository> deviceResourceRepositoryProvider;

  public final Provider<KeypadRepository> keypadRepositoryProvider;

  public final Provider<CredentialRepository> credentialRepositoryProvider;

  // ioDispatcherProvider and mainDispatcherProvider have the same type, so mixing them up in the
  // constructor or in get would compile silently.
  public final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public final Provider<CoroutineDispatcher> mainDispatcherProvider;

  public final Provider<BrandedUrlCreator> brandedUrlCreatorProvider;

  public RegisterPandoraFingerprintViewModel_Factory(Provider<LockRepository> lockRepositoryProvider,
      Provider<DeviceResourceRepository> deviceResourceRepositoryProvider,
      Provider<KeypadRepository> keypadRepositoryProvider,
      Provider<CredentialRepository> credentialRepositoryProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider,
      Provider<CoroutineDispatcher> mainDispatcherProvider,
      Provider<BrandedUrlCreator> brandedUrlCreatorProvider) {
    this.lockRepositoryProvider = lockRepositoryProvider;
    this.deviceResourceRepositoryProvider = deviceResourceRepositoryProvider;
    this.keypadRepositoryProvider = keypadRepositoryProvider;
    this.credentialRepositoryProvider = credentialRepositoryProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
    this.mainDispatcherProvider = mainDispatcherProvider;
    this.brandedUrlCreatorProvider = brandedUrlCreatorProvider;
  }

  public RegisterPandoraFingerprintViewModel get(String inviteeUserId, String lockId,
      String inviteeFirstName, String inviteeLastName, SetupResourcesResponse setupResources,
      Boolean isGroupCredential) {
    // The caller's values are not in their get order here: setupResources and isGroupCredential
    // come after the two dispatchers to match newInstance, and each provider's get runs once, left
    // to right.
    return newInstance(inviteeUserId, lockId, inviteeFirstName, inviteeLastName, lockRepositoryProvider.get(), deviceResourceRepositoryProvider.get(), keypadRepositoryProvider.get(), credentialRepositoryProvider.get(), ioDispatcherProvider.get(), mainDispatcherProvider.get(), setupResources, isGroupCredential, brandedUrlCreatorProvider.get());
  }

  public static RegisterPandoraFingerprintViewModel_Factory create(
      Provider<LockRepository> lockRepositoryProvider,
      Provider<DeviceResourceRepository> deviceResourceRepositoryProvider,
      Provider<KeypadRepository> keypadRepositoryProvider,
      Provider<CredentialRepository> credentialRepositoryProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider,
      Provider<CoroutineDispatcher> mainDispatcherProvider,
      Provider<BrandedUrlCreator> brandedUrlCreatorProvider) {
    // Only stores the providers; no provider is called until get.
    return new RegisterPandoraFingerprintViewModel_Factory(lockRepositoryProvider, deviceResourceRepositoryProvider, keypadRepositoryProvider, credentialRepositoryProvider, ioDispatcherProvider, mainDispatcherProvider, brandedUrlCreatorProvider);
  }

  public static RegisterPandoraFingerprintViewModel newInstance(String inviteeUserId, String lockId,
      String inviteeFirstName, String inviteeLastName, LockRepository lockRepository,
      DeviceResourceRepository deviceResourceRepository, KeypadRepository keypadRepository,
      CredentialRepository credentialRepository, CoroutineDispatcher ioDispatcher,
      CoroutineDispatcher mainDispatcher, SetupResourcesResponse setupResources,
      Boolean isGroupCredential, BrandedUrlCreator brandedUrlCreator) {
    // isGroupCredential is a boxed Boolean passed on unchanged, so a null from the caller reaches
    // the view model as null.
    return new RegisterPandoraFingerprintViewModel(inviteeUserId, lockId, inviteeFirstName, inviteeLastName, lockRepository, deviceResourceRepository, keypadRepository, credentialRepository, ioDispatcher, mainDispatcher, setupResources, isGroupCredential, brandedUrlCreator);
  }
}
