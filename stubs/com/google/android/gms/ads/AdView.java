// Stand-in for Google Mobile Ads' banner AdView. No ad network here: a plain placeholder that
// reports loaded on a load request and clicked on a click.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFFFC107);
        setClickable(true);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // Reports loaded at once; the real one loads asynchronously.
        if (listener != null) listener.onAdLoaded();
    }

    public void pause() {
    }

    public void destroy() {
        listener = null;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (listener != null) listener.onAdClicked();
        return true;
    }
}
