package com.prisalio.smsgateway.stubs;

import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.interfaces.TaskInterface;
import com.facebook.react.runtime.ReactHostDelegate;
import com.facebook.react.runtime.ReactHostImpl;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for React Native's runtime host, which needs the native JS engine: its current React
 * context is the JS side (CoteJs), and a reload hands the host's bundle loader to that side, as
 * the runtime does when it starts again.
 */
@Implements(value = ReactHostImpl.class, isInAndroidSdk = false)
public class ShadowReactHostImpl {
  @RealObject private ReactHostImpl hote;

  @Implementation
  protected ReactContext getCurrentReactContext() {
    return CoteJs.de(RuntimeEnvironment.getApplication());
  }

  @Implementation
  protected TaskInterface<Void> reload(String reason) {
    CoteJs cote = CoteJs.de(RuntimeEnvironment.getApplication());
    cote.getRechargements().add(reason);
    ReactHostDelegate delegue = ReflectionHelpers.getField(hote, "reactHostDelegate");
    JSBundleLoader chargeur = delegue.getJsBundleLoader();
    chargeur.loadScript(cote.getChargeur());
    return null;
  }
}
