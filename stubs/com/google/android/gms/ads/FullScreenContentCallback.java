// Stand-in for Google Mobile Ads' FullScreenContentCallback: a base class whose events do nothing.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdClicked() { }

    public void onAdDismissedFullScreenContent() { }

    public void onAdFailedToShowFullScreenContent(AdError error) { }

    public void onAdShowedFullScreenContent() { }
}
