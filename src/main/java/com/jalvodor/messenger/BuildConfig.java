package com.jalvodor.messenger;

/**
 * Konfigurationswerte des Builds als Konstanten.
 */
public final class BuildConfig {

  // === App-Identität ===
  public static final String APPLICATION_ID = "com.jalvodor.messenger";
  public static final String BUILD_TYPE = "debug";

  /** Versionsname für den User */
  public static final String VERSION_NAME = "1.3.1";

  /** Versionsnummer */
  public static final int VERSION_CODE = 10;

  // === VPS Konfiguration ===
  public static final String VPS_URL = "https://relay-server.example";
  public static final String VPS_TOR_URL =
      "http://hidden-relay.example";

  // === Pinata IPFS ===
  public static final String PINATA_GATEWAY = "https://gateway.pinata.cloud";

  // === Debug ===
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
