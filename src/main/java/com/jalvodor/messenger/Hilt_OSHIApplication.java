/*
 * Builds the app-wide dependency component on the application context and fills OSHIApplication's
 * @Inject fields from it when the platform calls onCreate. componentManager holds that one
 * component for the process, and generatedComponent() hands it to anything that asks, including
 * the injection step here.
 */
package com.jalvodor.messenger;

import android.app.Application;
import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of {@link OSHIApplication}, in the shape Hilt's processor generates (it is not run
 * in this build): it creates the singleton component and injects the application.
 */
public abstract class Hilt_OSHIApplication extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerOSHIApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_OSHIApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    // Injection runs before Application.onCreate, so a subclass that calls super.onCreate() first
    // can use its injected fields right after; touching them any earlier finds them unset.
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    if (!injected) {
      injected = true;
      ((OSHIApplication_GeneratedInjector) generatedComponent()).injectOSHIApplication(UnsafeCasts.<OSHIApplication>unsafeCast(this));
    }
  }
}
