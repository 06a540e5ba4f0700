// Stand-in for Play Billing's BillingClientStateListener.
package l0;

public interface d_2 {
    // onBillingSetupFinished
    void a(com.android.billingclient.api.d_2 result);

    // onBillingServiceDisconnected
    void b();
}
