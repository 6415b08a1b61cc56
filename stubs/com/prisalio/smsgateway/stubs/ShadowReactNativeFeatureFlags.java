package com.prisalio.smsgateway.stubs;

import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsLocalAccessor;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsProvider;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for React Native's native core: feature flags are kept in C++, reached through JNI.
 * Here the flags that DefaultNewArchitectureEntryPoint.load() sets are kept by React Native's own
 * Java-side accessor, so they read as the app set them (the New Architecture on).
 */
@Implements(value = ReactNativeFeatureFlags.class, isInAndroidSdk = false)
public class ShadowReactNativeFeatureFlags {
  @Implementation
  public static void override(ReactNativeFeatureFlagsProvider provider) {
    ReactNativeFeatureFlagsLocalAccessor accessor = new ReactNativeFeatureFlagsLocalAccessor();
    ReflectionHelpers.setStaticField(ReactNativeFeatureFlags.class, "accessor", accessor);
    accessor.override(provider);
  }
}
