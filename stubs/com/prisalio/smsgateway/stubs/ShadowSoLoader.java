package com.prisalio.smsgateway.stubs;

import android.content.Context;
import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;
import com.facebook.soloader.nativeloader.NativeLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's native core: there are no native libraries to load on the JVM, so
 * SoLoader's and NativeLoader's set-up and loads do nothing (the instrumented classes' native methods are no-ops).
 */
@Implements(value = SoLoader.class, isInAndroidSdk = false)
public class ShadowSoLoader {
  @Implementation
  public static void init(Context context, ExternalSoMapping mapping) {}

  @Implementation
  public static boolean loadLibrary(String name) {
    return true;
  }

  @Implements(value = NativeLoader.class, isInAndroidSdk = false)
  public static class ShadowNativeLoader {
    @Implementation
    public static boolean loadLibrary(String name, int flags) {
      return true;
    }
  }
}
