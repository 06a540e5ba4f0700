// Stand-in for Google Mobile Ads' InterstitialAdLoadCallback: a base class whose events do nothing.
package N0;

import A0.l_2;

public abstract class b_2 {

    // onAdFailedToLoad
    public void a(l_2 error) { }

    // onAdLoaded
    public void b(Object ad) { }
}
