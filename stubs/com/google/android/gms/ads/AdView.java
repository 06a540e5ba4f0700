// Stand-in for Google Mobile Ads' banner AdView. No ad network here: a plain placeholder that
// reports loaded on a load request and clicked on a click.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import A0.d_2;
import A0.g_2;

public class AdView extends View {

    private d_2 listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFFFC107);
        setClickable(true);
    }

    public void setAdListener(d_2 listener) {
        this.listener = listener;
    }

    // loadAd
    public void b(g_2 request) {
        if (listener != null) listener.k();
    }

    // pause
    public void c() {
    }

    // destroy
    public void a() {
        listener = null;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (listener != null) listener.Y();
        return true;
    }
}
