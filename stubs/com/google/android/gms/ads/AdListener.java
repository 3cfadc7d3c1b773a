// Stand-in for Google Mobile Ads' AdListener: callers override the events they care about.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdClosed() {
    }
}
