/*
 * Stand-in for the ad SDK's AdView: there is no ad server here, so it draws a plain grey box of its
 * AdSize and tells its listener that no ad was received.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View implements Ad {
    private final AdSize size;
    private AdListener listener;

    /**
     * Ignores publisherId, which the real AdView requests ads with.
     */
    public AdView(Activity activity, AdSize size, String publisherId) {
        super(activity);
        this.size = size;
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        if (listener != null) listener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension((int) (size.width * density), (int) (size.height * density));
    }
}
