package com.prisalio.smsgateway.stubs;

import com.facebook.jni.HybridData;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.react.runtime.hermes.HermesInstance;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-ins for React Native's native core: the JS engine factory and Fabric's component factory
 * are C++ objects held by a HybridData; on the JVM each gets an empty HybridData, with no C++
 * object behind it.
 */
public final class ShadowHybrides {
  private ShadowHybrides() {}

  @Implements(value = HermesInstance.class, isInAndroidSdk = false)
  public static class ShadowHermesInstance {
    @Implementation
    protected static HybridData initHybrid(boolean allocInOldGenBeforeTTI) {
      return new HybridData();
    }
  }

  @Implements(value = ComponentFactory.class, isInAndroidSdk = false)
  public static class ShadowComponentFactory {
    @Implementation
    protected static HybridData initHybrid() {
      return new HybridData();
    }
  }
}
