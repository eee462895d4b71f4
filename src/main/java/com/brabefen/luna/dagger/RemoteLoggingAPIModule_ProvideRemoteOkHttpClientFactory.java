/*
 * A Dagger Factory for the named OkHttpClient. Each get reads the Application and calls the
 * module's static method. ScopeMetadata names no scope, so every call builds a new client with its
 * own logging and auth interceptors.
 */
package com.brabefen.luna.dagger;

import android.app.Application;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

@DaggerGenerated
@QualifierMetadata("javax.inject.Named")
@ScopeMetadata
public final class RemoteLoggingAPIModule_ProvideRemoteOkHttpClientFactory implements Factory<OkHttpClient> {
  public final Provider<Application> applicationProvider;

  public RemoteLoggingAPIModule_ProvideRemoteOkHttpClientFactory(
      Provider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideRemoteOkHttpClient(applicationProvider.get());
  }

  public static RemoteLoggingAPIModule_ProvideRemoteOkHttpClientFactory create(
      Provider<Application> applicationProvider) {
    return new RemoteLoggingAPIModule_ProvideRemoteOkHttpClientFactory(applicationProvider);
  }

  public static OkHttpClient provideRemoteOkHttpClient(Application application) {
    // The client the module returns is null-checked the same way, so a null result fails here with
    // NullPointerException.
    return Preconditions.checkNotNullFromProvides(RemoteLoggingAPIModule.provideRemoteHttpClient(application));
  }
}
