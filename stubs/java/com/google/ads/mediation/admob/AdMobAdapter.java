package com.google.ads.mediation.admob;

/**
 * Stand-in for the ad service's mediation adapter: a request's network extras are filed under
 * this class.
 */
public class AdMobAdapter {
}
