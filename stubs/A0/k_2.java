// Stand-in for Google Mobile Ads' FullScreenContentCallback: a base class whose events do nothing.
package A0;

public abstract class k_2 {

    // onAdClicked
    public void a() { }

    // onAdDismissedFullScreenContent
    public void b() { }

    // onAdFailedToShowFullScreenContent
    public void c(b_2 error) { }

    // onAdShowedFullScreenContent
    public void e() { }
}
