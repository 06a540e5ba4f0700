// Stand-in for Google Mobile Ads' AdListener: a base class whose events do nothing.
package A0;

public abstract class d_2 {

    // onAdClicked
    public void Y() { }

    // onAdClosed
    public void e() { }

    // onAdFailedToLoad
    public void f(l_2 error) { }

    // onAdLoaded
    public void k() { }

    // onAdOpened
    public void o() { }
}
