/*
 * Dagger factory that supplies a Boolean by delegating to
 * DeviceResourceViewModel_HiltModules.KeyModule.provide(). get() autoboxes the result of the
 * static provide(), and create() hands out one shared instance. The qualifier metadata ties this
 * binding to Hilt's view-model key set.
 */
package com.brabefen.luna.model.deviceResourceModel;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata("dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DeviceResourceViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DeviceResourceViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DeviceResourceViewModel_HiltModules.KeyModule.provide();
  }

  // Holder idiom: JVM class initialization builds INSTANCE on the first create() call and builds
  // it only once.
  public static final class InstanceHolder {
    private static final DeviceResourceViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DeviceResourceViewModel_HiltModules_KeyModule_ProvideFactory();

    private InstanceHolder() {}
  }
}
