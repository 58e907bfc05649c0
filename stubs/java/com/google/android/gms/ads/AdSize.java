package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Stand-in for the ad service's banner size, in density-independent pixels. The smart banner
 * takes the full screen width and a height of 32, 50 or 90 dp for screens up to 400 dp high, up
 * to 720 dp high, or higher.
 */
public final class AdSize {
  public static final int FULL_WIDTH = -1;
  public static final int AUTO_HEIGHT = -2;

  public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT);

  private final int width;
  private final int height;

  public AdSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public int getWidthInPixels(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    if (width == FULL_WIDTH) {
      return metrics.widthPixels;
    }
    return Math.round(width * metrics.density);
  }

  public int getHeightInPixels(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    int height_dp = height;
    if (height == AUTO_HEIGHT) {
      float screen_height_dp = metrics.heightPixels / metrics.density;
      height_dp = screen_height_dp <= 400 ? 32 : (screen_height_dp <= 720 ? 50 : 90);
    }
    return Math.round(height_dp * metrics.density);
  }
}
