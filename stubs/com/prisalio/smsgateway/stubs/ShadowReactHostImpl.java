package com.prisalio.smsgateway.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.os.Bundle;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.interfaces.TaskInterface;
import com.facebook.react.interfaces.fabric.ReactSurface;
import com.facebook.react.runtime.ReactHostDelegate;
import com.facebook.react.runtime.ReactHostImpl;
import com.facebook.react.runtime.ReactSurfaceImpl;
import com.facebook.react.runtime.internal.bolts.Task;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for React Native's runtime host, which needs the native JS engine: its current React
 * context is the JS side (CoteJs), a reload hands the host's bundle loader to that side, as the
 * runtime does when it starts again, and a surface that an activity starts is handed to that side
 * (its component and launch options) instead of a JS instance that would render it.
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

  @Implementation
  protected ReactSurface createSurface(Context context, String moduleName, Bundle initialProps) {
    CoteJs.de(RuntimeEnvironment.getApplication()).getSurfaces().add(new kotlin.Pair<>(moduleName, initialProps));
    // The launch options go to the JS side above; the surface itself, which would hand them to the
    // native core as a native map, gets none.
    return reflector(HoteReel.class, hote).createSurface(context, moduleName, null);
  }

  @Implementation
  protected TaskInterface<Void> startSurface$ReactAndroid_release(ReactSurfaceImpl surface) {
    return Task.Companion.forResult(null);
  }

  @ForType(ReactHostImpl.class)
  interface HoteReel {
    @Direct
    ReactSurface createSurface(Context context, String moduleName, Bundle initialProps);
  }
}
