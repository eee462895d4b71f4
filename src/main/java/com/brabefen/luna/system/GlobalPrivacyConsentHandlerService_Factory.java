/*
 * Builds GlobalPrivacyConsentHandlerService objects for Dagger. create stores three providers.
 * Each get() makes a new instance with the no-argument constructor and then sets its three fields
 * through the members injector's static setters, asking every provider for a value at that moment.
 */
package com.brabefen.luna.system;

import com.brabefen.luna.analytics.helper.AnalyticsHelper;
import com.brabefen.luna.crashlytics.CrashlyticsHelper;
import com.brabefen.luna.ui.videostreaming.XmVideoStreamingHelper;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class GlobalPrivacyConsentHandlerService_Factory implements Factory<GlobalPrivacyConsentHandlerService> {
  /**
   * Providers are read only inside get(), so whether two calls share a helper depends on how each
   * provider is scoped.
   */
  public final Provider<CrashlyticsHelper> crashlyticsHelperProvider;

  public final Provider<AnalyticsHelper> analyticsHelperProvider;

  public final Provider<XmVideoStreamingHelper> videoStreamingHelperProvider;

  public GlobalPrivacyConsentHandlerService_Factory(
      Provider<CrashlyticsHelper> crashlyticsHelperProvider,
      Provider<AnalyticsHelper> analyticsHelperProvider,
      Provider<XmVideoStreamingHelper> videoStreamingHelperProvider) {
    this.crashlyticsHelperProvider = crashlyticsHelperProvider;
    this.analyticsHelperProvider = analyticsHelperProvider;
    this.videoStreamingHelperProvider = videoStreamingHelperProvider;
  }

  @Override
  public GlobalPrivacyConsentHandlerService get() {
    // The object is built before injection, so its constructor runs while all three fields are
    // still unset.
    GlobalPrivacyConsentHandlerService instance = newInstance();
    GlobalPrivacyConsentHandlerService_MembersInjector.injectCrashlyticsHelper(instance, crashlyticsHelperProvider.get());
    GlobalPrivacyConsentHandlerService_MembersInjector.injectAnalyticsHelper(instance, analyticsHelperProvider.get());
    GlobalPrivacyConsentHandlerService_MembersInjector.injectVideoStreamingHelper(instance, videoStreamingHelperProvider.get());
    return instance;
  }

  public static GlobalPrivacyConsentHandlerService_Factory create(
      Provider<CrashlyticsHelper> crashlyticsHelperProvider,
      Provider<AnalyticsHelper> analyticsHelperProvider,
      Provider<XmVideoStreamingHelper> videoStreamingHelperProvider) {
    return new GlobalPrivacyConsentHandlerService_Factory(crashlyticsHelperProvider, analyticsHelperProvider, videoStreamingHelperProvider);
  }

  /**
   * Returns a bare instance with no fields injected; callers that need the helpers must inject
   * them separately, as get() does.
   */
  public static GlobalPrivacyConsentHandlerService newInstance() {
    return new GlobalPrivacyConsentHandlerService();
  }
}
