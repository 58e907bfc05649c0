package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the licensing library's expansion-file policy. Only an allowed licence would record
 * expansion files, and the stand-in server never allows one, so nothing is recorded.
 */
public class APKExpansionPolicy {
  public static final int MAIN_FILE_URL_INDEX = 0;

  public APKExpansionPolicy(Context context, AESObfuscator obfuscator) {
  }

  public void resetPolicy() {
  }

  public String getExpansionURL(int index) {
    return null;
  }

  public String getExpansionFileName(int index) {
    return null;
  }

  public long getExpansionFileSize(int index) {
    return -1;
  }
}
