/*
 * Declares the single method through which Dagger injects fields into MainActivity.
 */
package com.jalvodor.messenger.ui;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
