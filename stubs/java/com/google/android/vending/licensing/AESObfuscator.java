package com.google.android.vending.licensing;

/**
 * Stand-in for the licensing library's obfuscator of stored policy data. The stand-in policy
 * stores nothing, so there is nothing to obfuscate.
 */
public class AESObfuscator {
  public AESObfuscator(byte[] salt, String application_id, String device_id) {
  }
}
