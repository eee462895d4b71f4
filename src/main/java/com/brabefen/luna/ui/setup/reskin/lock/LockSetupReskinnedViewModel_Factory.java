/*
 * Builds LockSetupReskinnedViewModel instances when the caller supplies one
 * LockSetupReskinnedUiState per request, while the other seven dependencies come from Dagger
 * providers held by the factory. create stores the providers. Later, get resolves each provider
 * and passes the results, with the caller's state, to newInstance, which invokes the view model
 * constructor. The providers are queried only in get, never when the factory is built.
 */
package com.brabefen.luna.ui.setup.reskin.lock;

import android.app.Application;

import androidx.lifecycle.SavedStateHandle;

import com.brabefen.luna.network.http.BrandedUrlCreator;
import com.brabefen.luna.repository.DeviceResourceRepository;
import com.brabefen.luna.repository.LockRepository;
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository;
import com.brabefen.luna.utils.NetworkConnectionListener;

import dagger.internal.DaggerGenerated;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

/**
 * Holds one provider per injected constructor dependency. The UI state has no provider because the
 * caller passes it to get.
 */
@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class LockSetupReskinnedViewModel_Factory {
  public final Provider<Application> applicationProvider;

  public final Provider<DeviceResourceRepository> deviceResourceRepositoryProvider;

  public final Provider<LockCapabilitiesRepository> lockCapabilitiesRepositoryProvider;

  public final Provider<NetworkConnectionListener> networkConnectionListenerProvider;

  public final Provider<SavedStateHandle> savedStateHandleProvider;

  public final Provider<BrandedUrlCreator> brandedUrlCreatorProvider;

  public final Provider<LockRepository> lockRepositoryProvider;

  /**
   * Stores the providers as given, without calling or null-checking them, so constructing the
   * factory creates none of the dependencies.
   */
  public LockSetupReskinnedViewModel_Factory(Provider<Application> applicationProvider,
      Provider<DeviceResourceRepository> deviceResourceRepositoryProvider,
      Provider<LockCapabilitiesRepository> lockCapabilitiesRepositoryProvider,
      Provider<NetworkConnectionListener> networkConnectionListenerProvider,
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<BrandedUrlCreator> brandedUrlCreatorProvider,
      Provider<LockRepository> lockRepositoryProvider) {
    this.applicationProvider = applicationProvider;
    this.deviceResourceRepositoryProvider = deviceResourceRepositoryProvider;
    this.lockCapabilitiesRepositoryProvider = lockCapabilitiesRepositoryProvider;
    this.networkConnectionListenerProvider = networkConnectionListenerProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.brandedUrlCreatorProvider = brandedUrlCreatorProvider;
    this.lockRepositoryProvider = lockRepositoryProvider;
  }

  /**
   * Static entry point equivalent to the constructor, taking the providers in the same order.
   */
  public static LockSetupReskinnedViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<DeviceResourceRepository> deviceResourceRepositoryProvider,
      Provider<LockCapabilitiesRepository> lockCapabilitiesRepositoryProvider,
      Provider<NetworkConnectionListener> networkConnectionListenerProvider,
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<BrandedUrlCreator> brandedUrlCreatorProvider,
      Provider<LockRepository> lockRepositoryProvider) {
    return new LockSetupReskinnedViewModel_Factory(applicationProvider, deviceResourceRepositoryProvider, lockCapabilitiesRepositoryProvider, networkConnectionListenerProvider, savedStateHandleProvider, brandedUrlCreatorProvider, lockRepositoryProvider);
  }

  /**
   * Builds the view model from values that are already resolved. The argument order must match the
   * view model constructor, where state sits between the network connection listener and the saved
   * state handle.
   */
  public static LockSetupReskinnedViewModel newInstance(Application application,
      DeviceResourceRepository deviceResourceRepository,
      LockCapabilitiesRepository lockCapabilitiesRepository,
      NetworkConnectionListener networkConnectionListener,
      LockSetupReskinnedUiState state, SavedStateHandle savedStateHandle,
      BrandedUrlCreator brandedUrlCreator, LockRepository lockRepository) {
    return new LockSetupReskinnedViewModel(application, deviceResourceRepository, lockCapabilitiesRepository, networkConnectionListener, state, savedStateHandle, brandedUrlCreator, lockRepository);
  }

  /**
   * Calls get on every provider once per request, in constructor order. A provider that yields new
   * objects therefore gives each view model its own instances. The state argument is forwarded
   * unchanged.
   */
  public LockSetupReskinnedViewModel get(LockSetupReskinnedUiState state) {
    return newInstance(applicationProvider.get(), deviceResourceRepositoryProvider.get(), lockCapabilitiesRepositoryProvider.get(), networkConnectionListenerProvider.get(), state, savedStateHandleProvider.get(), brandedUrlCreatorProvider.get(), lockRepositoryProvider.get());
  }
}
