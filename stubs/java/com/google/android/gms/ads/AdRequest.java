package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ad service's request. A test may read the network extras and the
 * child-directed tag that a request carries.
 */
public class AdRequest {
  public static final int ERROR_CODE_INTERNAL_ERROR = 0;
  public static final int ERROR_CODE_INVALID_REQUEST = 1;
  public static final int ERROR_CODE_NETWORK_ERROR = 2;
  public static final int ERROR_CODE_NO_FILL = 3;

  private final Map<Class<?>, Bundle> network_extras;
  private final Boolean child_directed;

  private AdRequest(Builder builder) {
    network_extras = new HashMap<Class<?>, Bundle>(builder.network_extras);
    child_directed = builder.child_directed;
  }

  public Bundle getNetworkExtrasBundle(Class<?> adapter) {
    return network_extras.get(adapter);
  }

  /** The child-directed tag, or null when the request left it unset. */
  public Boolean getChildDirectedTreatment() {
    return child_directed;
  }

  public static class Builder {
    private final Map<Class<?>, Bundle> network_extras = new HashMap<Class<?>, Bundle>();
    private Boolean child_directed = null;

    /** The stand-in serves the same blank ad to every device. */
    public Builder addTestDevice(String device_id) {
      return this;
    }

    public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
      network_extras.put(adapter, extras);
      return this;
    }

    public Builder tagForChildDirectedTreatment(boolean child_directed) {
      this.child_directed = child_directed;
      return this;
    }

    public AdRequest build() {
      return new AdRequest(this);
    }
  }
}
