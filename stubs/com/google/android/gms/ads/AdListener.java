/*
 * Stand-in for Google Mobile Ads' AdListener: callbacks of an ad; no ad ever calls them here.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
