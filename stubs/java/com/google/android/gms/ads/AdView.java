package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for the ad service's banner view. It serves a blank ad, sized by its AdSize: a load
 * succeeds, or fails with ERROR_CODE_INVALID_REQUEST when no ad unit id was given. The listener
 * hears of it later, from the main looper.
 */
public class AdView extends View {
  private String ad_unit_id;
  private AdSize ad_size;
  private AdListener listener;
  private AdRequest last_request;

  public AdView(Context context) {
    super(context);
  }

  public void setAdUnitId(String ad_unit_id) {
    this.ad_unit_id = ad_unit_id;
  }

  public void setAdSize(AdSize ad_size) {
    this.ad_size = ad_size;
  }

  public AdSize getAdSize() {
    return ad_size;
  }

  public void setAdListener(AdListener listener) {
    this.listener = listener;
  }

  /** The request of the last load, for a test to read. */
  public AdRequest getLastRequest() {
    return last_request;
  }

  public void loadAd(AdRequest request) {
    last_request = request;
    final boolean valid = ad_unit_id != null;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        if (listener != null) {
          listener.onLoadAnswered(valid);
        }
      }
    });
  }

  /** A blank ad has nothing to pause, resume or release. */
  public void pause() {
  }

  public void resume() {
  }

  public void destroy() {
  }

  @Override
  protected void onMeasure(int width_spec, int height_spec) {
    setMeasuredDimension(ad_size.getWidthInPixels(getContext()), ad_size.getHeightInPixels(getContext()));
  }
}
