package com.example.android.trivialdrivesample.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the in-app billing helper's inventory: the product details and owned purchases that
 * one query found.
 */
public class Inventory {
  final Map<String, SkuDetails> sku_details = new HashMap<String, SkuDetails>();
  final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

  public SkuDetails getSkuDetails(String sku) {
    return sku_details.get(sku);
  }

  public boolean hasPurchase(String sku) {
    return purchases.containsKey(sku);
  }

  public Purchase getPurchase(String sku) {
    return purchases.get(sku);
  }
}
