// Stand-in for Play Billing's ProductDetailsResponseListener.
package l0;

import com.android.billingclient.api.d_2;
import com.android.billingclient.api.h_2;

public interface e_2 {
    void a(d_2 result, h_2 products);
}
