package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the licensing library's checker and the licence server behind it. The server
 * always refuses: every check answers dontAllow, later, from the main looper.
 */
public class LicenseChecker {
  public static final int NOT_LICENSED = 1;

  public LicenseChecker(Context context, APKExpansionPolicy policy, String encoded_public_key) {
  }

  public void checkAccess(final LicenseCheckerCallback callback) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        callback.dontAllow(NOT_LICENSED);
      }
    });
  }
}
