// Stand-in for Google Mobile Ads' AdListener (outside library, served by no registry).
// Own code written from the app's callers: with no ad network it is never called.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
