// Stand-in for Google Mobile Ads' NativeExpressAdView (outside library, served by no registry).
// Own code written from the app's callers: an empty frame of its AdSize, see AdFrame.
package com.google.android.gms.ads;

import android.content.Context;

public class NativeExpressAdView extends AdFrame {
    public NativeExpressAdView(Context context) {
        super(context);
    }
}
