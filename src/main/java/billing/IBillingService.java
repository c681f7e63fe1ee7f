/*
 * Declares the billing calls that BillingServiceProxy marshals over Binder: eight return a result
 * Bundle and isBillingSupported returns an int. Extending IInterface lets an implementation hand
 * back its Binder through asBinder.
 */
package billing;

import android.os.Bundle;
import android.os.IInterface;

import java.util.List;

public interface IBillingService extends IInterface {
    Bundle getSkuDetails(int apiVersion, String packageName, List<String> skus, String sku, String type, String payload);

    Bundle getBuyIntentExtra(int apiVersion, String packageName, String sku, String type, String payload, Bundle extras);

    Bundle isBillingSupportedExtra(int apiVersion, String packageName, String type, Bundle extras);

    Bundle getBuyIntentWithOptions(int apiVersion, String packageName, String type, Bundle params, Bundle extras);

    Bundle getBuyIntentToReplace(int apiVersion, String packageName, String sku, String type, Bundle extras);

    Bundle getPurchaseIntent(int apiVersion, String packageName, String type, String token);

    Bundle getPurchaseIntentExtra(int apiVersion, String packageName, String type, Bundle extras);

    int isBillingSupported(int apiVersion, String packageName, String type);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload);
}
