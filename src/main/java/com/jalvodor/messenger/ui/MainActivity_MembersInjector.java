package com.jalvodor.messenger.ui;

import com.jalvodor.messenger.service.ScreenshotProtectionManager;

import dagger.MembersInjector;
import dagger.internal.Provider;

/**
 * Injects MainActivity's fields after the activity exists, since activities are built by the
 * platform rather than through a constructor.
 */
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<ScreenshotProtectionManager> screenshotProtectionProvider;

  private MainActivity_MembersInjector(
      Provider<ScreenshotProtectionManager> screenshotProtectionProvider) {
    this.screenshotProtectionProvider = screenshotProtectionProvider;
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // The provider is read at injection time, so the activity receives whatever instance its
    // binding yields then.
    injectScreenshotProtection(instance, screenshotProtectionProvider.get());
  }

  public static MembersInjector<MainActivity> create(
      Provider<ScreenshotProtectionManager> screenshotProtectionProvider) {
    return new MainActivity_MembersInjector(screenshotProtectionProvider);
  }

  /**
   * Writes straight to the field, which therefore cannot be private in MainActivity.
   */
  public static void injectScreenshotProtection(MainActivity instance,
      ScreenshotProtectionManager screenshotProtection) {
    instance.screenshotProtection = screenshotProtection;
  }
}
