// Stand-in for the part Google Mobile Ads' AdView and NativeExpressAdView share (outside library,
// served by no registry). Own code written from the app's callers: an empty frame that shows its
// background at the size of its AdSize; no ad is ever loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

abstract class AdFrame extends FrameLayout {
    private AdSize adSize;

    AdFrame(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int width = adSize.width == AdSize.FULL_WIDTH ? MeasureSpec.getSize(widthMeasureSpec)
                : resolveSize((int) (adSize.width * density + 0.5f), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize((int) (adSize.height * density + 0.5f), heightMeasureSpec));
    }
}
