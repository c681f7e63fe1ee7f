package e1;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Stand-in for Play Billing's SkuDetailsResponseListener.
 */
public interface h_2 {
    void a(e_2 billingResult, List<SkuDetails> skuDetailsList);
}
