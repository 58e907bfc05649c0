package com.example.android.trivialdrivesample.util;

/**
 * Stand-in for the in-app billing helper's product details, as the store's catalogue lists them.
 */
public class SkuDetails {
  private final String title;
  private final String description;
  private final String price;

  public SkuDetails(String title, String description, String price) {
    this.title = title;
    this.description = description;
    this.price = price;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public String getPrice() {
    return price;
  }
}
