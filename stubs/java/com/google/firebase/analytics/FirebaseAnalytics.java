package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the analytics service: events and screens, with their parameters, go to the log
 * under the tag "FirebaseAnalytics".
 */
public final class FirebaseAnalytics {
  private static final String TAG = "FirebaseAnalytics";
  private static FirebaseAnalytics instance;

  public static synchronized FirebaseAnalytics getInstance(Context context) {
    if (instance == null) {
      instance = new FirebaseAnalytics();
    }
    return instance;
  }

  /**
   * Every event name is logged here, unlike the real service, which drops invalid names, such as
   * ones with reserved prefixes or over 40 characters.
   */
  public void logEvent(String name, Bundle params) {
    StringBuilder line = new StringBuilder("event " + name);
    if (params != null) {
      for (String key : params.keySet()) {
        line.append(' ').append(key).append('=').append(params.get(key));
      }
    }
    Log.i(TAG, line.toString());
  }

  public void setCurrentScreen(Activity activity, String screen_name, String screen_class_override) {
    Log.i(TAG, "screen " + screen_name + " class " + screen_class_override);
  }
}
