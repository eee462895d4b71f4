/*
 * Sets the three injected fields of a GlobalPrivacyConsentHandlerService that has already been
 * built. injectMembers reads one value from each provider and passes it to a static setter. The
 * factory calls the same static setters directly, so both paths fill the fields in the same order:
 * crashlytics helper, analytics helper, then video streaming helper.
 */
package com.brabefen.luna.system;

import com.brabefen.luna.analytics.helper.AnalyticsHelper;
import com.brabefen.luna.crashlytics.CrashlyticsHelper;
import com.brabefen.luna.ui.videostreaming.XmVideoStreamingHelper;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

@QualifierMetadata
@DaggerGenerated
public final class GlobalPrivacyConsentHandlerService_MembersInjector implements MembersInjector<GlobalPrivacyConsentHandlerService> {
  /**
   * These providers are used only by injectMembers; the static setters take their values as
   * arguments instead.
   */
  public final Provider<CrashlyticsHelper> crashlyticsHelperProvider;

  public final Provider<AnalyticsHelper> analyticsHelperProvider;

  public final Provider<XmVideoStreamingHelper> videoStreamingHelperProvider;

  public GlobalPrivacyConsentHandlerService_MembersInjector(
      Provider<CrashlyticsHelper> crashlyticsHelperProvider,
      Provider<AnalyticsHelper> analyticsHelperProvider,
      Provider<XmVideoStreamingHelper> videoStreamingHelperProvider) {
    this.crashlyticsHelperProvider = crashlyticsHelperProvider;
    this.analyticsHelperProvider = analyticsHelperProvider;
    this.videoStreamingHelperProvider = videoStreamingHelperProvider;
  }

  public static MembersInjector<GlobalPrivacyConsentHandlerService> create(
      Provider<CrashlyticsHelper> crashlyticsHelperProvider,
      Provider<AnalyticsHelper> analyticsHelperProvider,
      Provider<XmVideoStreamingHelper> videoStreamingHelperProvider) {
    return new GlobalPrivacyConsentHandlerService_MembersInjector(crashlyticsHelperProvider, analyticsHelperProvider, videoStreamingHelperProvider);
  }

  /**
   * Each call asks every provider again, so injecting the same instance twice may replace its
   * fields with new objects, depending on how the providers are scoped.
   */
  @Override
  public void injectMembers(GlobalPrivacyConsentHandlerService instance) {
    injectCrashlyticsHelper(instance, crashlyticsHelperProvider.get());
    injectAnalyticsHelper(instance, analyticsHelperProvider.get());
    injectVideoStreamingHelper(instance, videoStreamingHelperProvider.get());
  }

  /**
   * These setters write straight into the target's fields, so those fields must be visible from
   * this package; the annotation records which field each setter fills.
   */
  @InjectedFieldSignature("com.brabefen.luna.system.GlobalPrivacyConsentHandlerService.crashlyticsHelper")
  public static void injectCrashlyticsHelper(GlobalPrivacyConsentHandlerService instance,
      CrashlyticsHelper crashlyticsHelper) {
    // No null check is made, so a null argument is stored as is.
    instance.crashlyticsHelper = crashlyticsHelper;
  }

  @InjectedFieldSignature("com.brabefen.luna.system.GlobalPrivacyConsentHandlerService.analyticsHelper")
  public static void injectAnalyticsHelper(GlobalPrivacyConsentHandlerService instance,
      AnalyticsHelper analyticsHelper) {
    instance.analyticsHelper = analyticsHelper;
  }

  @InjectedFieldSignature("com.brabefen.luna.system.GlobalPrivacyConsentHandlerService.videoStreamingHelper")
  public static void injectVideoStreamingHelper(GlobalPrivacyConsentHandlerService instance,
      XmVideoStreamingHelper videoStreamingHelper) {
    instance.videoStreamingHelper = videoStreamingHelper;
  }
}
