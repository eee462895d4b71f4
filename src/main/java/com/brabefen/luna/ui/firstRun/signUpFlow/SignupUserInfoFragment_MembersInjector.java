/*
 * Fills the fragment's injected field: it holds a provider of BrandedUrlCreator, and injectMembers
 * takes one value from it and writes it into the fragment's package-visible brandedUrlCreator
 * field.
 */
package com.brabefen.luna.ui.firstRun.signUpFlow;

import com.brabefen.luna.network.http.BrandedUrlCreator;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

@DaggerGenerated
@QualifierMetadata
public final class SignupUserInfoFragment_MembersInjector implements MembersInjector<SignupUserInfoFragment> {
  private final Provider<BrandedUrlCreator> brandedUrlCreatorProvider;

  public SignupUserInfoFragment_MembersInjector(
      Provider<BrandedUrlCreator> brandedUrlCreatorProvider) {
    this.brandedUrlCreatorProvider = brandedUrlCreatorProvider;
  }

  public static MembersInjector<SignupUserInfoFragment> create(
      Provider<BrandedUrlCreator> brandedUrlCreatorProvider) {
    return new SignupUserInfoFragment_MembersInjector(brandedUrlCreatorProvider);
  }

  @Override
  public void injectMembers(SignupUserInfoFragment instance) {
    // get() is called on every injection; whether each fragment gets the same instance depends on
    // the provider's scope.
    injectBrandedUrlCreator(instance, brandedUrlCreatorProvider.get());
  }

  @InjectedFieldSignature("com.brabefen.luna.ui.firstRun.signUpFlow.SignupUserInfoFragment.brandedUrlCreator")
  public static void injectBrandedUrlCreator(SignupUserInfoFragment instance,
      BrandedUrlCreator brandedUrlCreator) {
    // This direct write from the same package is why the fragment's field cannot be private.
    instance.brandedUrlCreator = brandedUrlCreator;
  }
}
