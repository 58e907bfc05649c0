package com.google.android.vending.licensing;

/**
 * Stand-in for the licensing library's callback, which LicenseChecker calls with the answer.
 */
public interface LicenseCheckerCallback {
  void allow(int policy_reason);

  void dontAllow(int policy_reason);

  void applicationError(int error_code);
}
