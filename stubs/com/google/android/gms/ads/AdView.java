/*
 * Stand-in for Google Mobile Ads' AdView (ads need Google Play services on a device): a plain,
 * empty view that sits in the layouts. loadAd shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
