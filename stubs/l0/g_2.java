// Stand-in for Play Billing's PurchasesUpdatedListener.
package l0;

import com.android.billingclient.api.d_2;

import java.util.List;

public interface g_2 {
    void a(d_2 result, List purchases);
}
