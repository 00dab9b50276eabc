package com.jalvodor.messenger;

/**
 * Iniettore dei membri di {@link OSHIApplication}.
 */
public interface OSHIApplication_GeneratedInjector {
  /**
   * The root component implements this interface, so the application instance is injected from the
   * singleton graph.
   */
  void injectOSHIApplication(OSHIApplication oSHIApplication);
}
