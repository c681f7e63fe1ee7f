package e1;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Stand-in for Play Billing's PurchasesUpdatedListener: the outcome of a buy.
 */
public interface f_2 {
    void a(e_2 billingResult, List<Purchase> purchases);
}
