/*
 * Builds ScheduledMessageViewModel objects from one ScheduledMessageManager provider. create
 * stores the provider, and each get reads it and passes the manager to newInstance, which runs the
 * constructor. A new view model is created on every call, while whether the manager is shared
 * depends on the provider.
 */
package com.jalvodor.messenger.ui.screens;

import com.jalvodor.messenger.service.ScheduledMessageManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ScheduledMessageViewModel_Factory implements Factory<ScheduledMessageViewModel> {
  private final Provider<ScheduledMessageManager> managerProvider;

  private ScheduledMessageViewModel_Factory(Provider<ScheduledMessageManager> managerProvider) {
    this.managerProvider = managerProvider;
  }

  @Override
  public ScheduledMessageViewModel get() {
    return newInstance(managerProvider.get());
  }

  public static ScheduledMessageViewModel_Factory create(
      Provider<ScheduledMessageManager> managerProvider) {
    return new ScheduledMessageViewModel_Factory(managerProvider);
  }

  public static ScheduledMessageViewModel newInstance(ScheduledMessageManager manager) {
    return new ScheduledMessageViewModel(manager);
  }
}
