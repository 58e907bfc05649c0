package com.example.android.trivialdrivesample.util;

/**
 * Stand-in for the in-app billing helper's result: a store response code, where 0 is success.
 */
public class IabResult {
  private final int response;

  public IabResult(int response) {
    this.response = response;
  }

  public int getResponse() {
    return response;
  }

  public boolean isSuccess() {
    return response == IabHelper.RESPONSE_OK;
  }

  public boolean isFailure() {
    return !isSuccess();
  }
}
