/*
 * A Dagger Factory that supplies the remote logging API. Each get reads an OkHttpClient and the
 * Application from its two providers and hands them to the module's static method. The result is
 * null-checked before it is returned. The class holds no built instance, so the Singleton scope
 * named in ScopeMetadata must be applied by whatever holds this factory.
 */
package com.brabefen.luna.dagger;

import android.app.Application;

import com.brabefen.luna.scheduled.RemoteLoggingApiClient;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
public final class RemoteLoggingAPIModule_ProvideRemoteLoggingClientFactory implements Factory<RemoteLoggingApiClient.RemoteLoggingApi> {
  public final Provider<OkHttpClient> clientProvider;

  public final Provider<Application> applicationProvider;

  public RemoteLoggingAPIModule_ProvideRemoteLoggingClientFactory(
      Provider<OkHttpClient> clientProvider, Provider<Application> applicationProvider) {
    this.clientProvider = clientProvider;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public RemoteLoggingApiClient.RemoteLoggingApi get() {
    // Both providers are read anew on every get call.
    return provideRemoteLoggingClient(clientProvider.get(), applicationProvider.get());
  }

  /**
   * A static entry point that does nothing beyond calling the constructor.
   */
  public static RemoteLoggingAPIModule_ProvideRemoteLoggingClientFactory create(
      Provider<OkHttpClient> clientProvider, Provider<Application> applicationProvider) {
    return new RemoteLoggingAPIModule_ProvideRemoteLoggingClientFactory(clientProvider, applicationProvider);
  }

  public static RemoteLoggingApiClient.RemoteLoggingApi provideRemoteLoggingClient(
      OkHttpClient client, Application application) {
    // checkNotNullFromProvides throws NullPointerException if the module method returns null,
    // because that provider is not marked nullable.
    return Preconditions.checkNotNullFromProvides(RemoteLoggingAPIModule.provideRemoteLoggingClient(client, application));
  }
}
