// Stand-in for Google Mobile Ads' AdView (outside library, served by no registry).
// Own code written from the app's callers: an empty banner-sized frame, see AdFrame.
package com.google.android.gms.ads;

import android.content.Context;

public class AdView extends AdFrame {
    public AdView(Context context) {
        super(context);
    }
}
