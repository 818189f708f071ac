// Stand-in for Google Mobile Ads' banner size (see MobileAds): a smart banner is 50 dp high.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    /**
     * Always 50 dp, unlike the library's screen-dependent height.
     */
    public static final AdSize SMART_BANNER = new AdSize(50);

    private final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    public int getHeightInPixels(Context context) {
        return Math.round(heightDp * context.getResources().getDisplayMetrics().density);
    }
}
