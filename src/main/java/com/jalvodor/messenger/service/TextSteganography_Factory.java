/*
 * Needs no dependencies, so create() returns one shared factory. get() still builds a new
 * TextSteganography on each call.
 */
package com.jalvodor.messenger.service;

import dagger.internal.Factory;

public final class TextSteganography_Factory implements Factory<TextSteganography> {
  @Override
  public TextSteganography get() {
    return newInstance();
  }

  public static TextSteganography_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static TextSteganography newInstance() {
    return new TextSteganography();
  }

  /**
   * The holder creates the shared factory the first time create() touches it.
   */
  private static final class InstanceHolder {
    static final TextSteganography_Factory INSTANCE = new TextSteganography_Factory();
  }
}
