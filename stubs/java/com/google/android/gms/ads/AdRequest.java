// Stand-in for Google Mobile Ads' AdRequest (outside library, served by no registry).
// Own code written from the app's callers: a request that asks for nothing.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
