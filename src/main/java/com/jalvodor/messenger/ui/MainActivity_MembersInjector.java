/*
 * Fills MainActivity's screenshotProtection and groupManager fields from two providers. create
 * stores the providers, and injectMembers reads each one and writes it through the static inject
 * helpers, screenshot protection first.
 */
package com.jalvodor.messenger.ui;

import com.jalvodor.messenger.service.GroupManager;
import com.jalvodor.messenger.service.ScreenshotProtectionManager;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<ScreenshotProtectionManager> screenshotProtectionProvider;

  private final Provider<GroupManager> groupManagerProvider;

  private MainActivity_MembersInjector(
      Provider<ScreenshotProtectionManager> screenshotProtectionProvider,
      Provider<GroupManager> groupManagerProvider) {
    this.screenshotProtectionProvider = screenshotProtectionProvider;
    this.groupManagerProvider = groupManagerProvider;
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // Each call asks the providers again, so injecting the same activity twice overwrites both
    // fields with whatever the providers return at that time.
    injectScreenshotProtection(instance, screenshotProtectionProvider.get());
    injectGroupManager(instance, groupManagerProvider.get());
  }

  public static MembersInjector<MainActivity> create(
      Provider<ScreenshotProtectionManager> screenshotProtectionProvider,
      Provider<GroupManager> groupManagerProvider) {
    return new MainActivity_MembersInjector(screenshotProtectionProvider, groupManagerProvider);
  }

  public static void injectScreenshotProtection(MainActivity instance,
      ScreenshotProtectionManager screenshotProtection) {
    // Assigns the field directly, which requires the field to be visible from this package rather
    // than private.
    instance.screenshotProtection = screenshotProtection;
  }

  /**
   * A caller that already holds a GroupManager can use this helper on its own, without a provider.
   */
  public static void injectGroupManager(MainActivity instance, GroupManager groupManager) {
    instance.groupManager = groupManager;
  }
}
