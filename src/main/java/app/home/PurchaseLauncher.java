/*
 * Receives the SKU details for the pro item and prepares the paywall: it shows the price and wires
 * the purchase button, unless the user is already on the Pro tier. A tap on the button builds
 * purchase parameters, checks them against what the connected BillingClientImpl supports, builds a
 * buy-intent bundle, waits for the client to return a BUY_INTENT and starts ProxyBillingActivity
 * with it. Each unsupported feature, bad response, timeout or exception is reported through the
 * listener at client.d.l with a failure code and no purchases. The tier and query parameters come
 * from BillingQueryHandler, which constructs this object.
 */
package app.home;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.SkuDetails;
import com.garbeto.microblocker.R;
import com.garbeto.microblocker.SubscriptionActivity;
import com.garbeto.microblocker.activity.ActivityInApp;

import billing.a_2;

import e1.d_2;
import e1.e_2;
import e1.g_2;
import e1.h_2;
import e1.i_2;
import e1.o_2;
import e1.s_2;
import e1.v_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the h_2 details callback; one instance serves a single query.
 */
public class PurchaseLauncher implements h_2 {

    public final ActivityInApp activity;
    /**
     * Tier read from prefs when the query began; it may be None if nothing was stored.
     */
    public final SubscriptionActivity.SubscriptionTier tier;
    /**
     * Query parameters; field a is the SKU type, which is passed to updatePriceView when no
     * details come back.
     */
    public final g_2 flowParams;

    public PurchaseLauncher(ActivityInApp activity, SubscriptionActivity.SubscriptionTier tier, g_2 flowParams) {
        this.activity = activity;
        this.tier = tier;
        this.flowParams = flowParams;
    }

    /**
     * The result code is never read; the choice of branch depends only on whether detailsList has
     * entries.
     */
    public void a(e_2 result, List<SkuDetails> detailsList) {
        if (detailsList != null && !detailsList.isEmpty()) {
            for (final SkuDetails sku : detailsList) {
                String skuValue = sku.getSku();
                // Trailing zero cents are dropped for display, so a price of "€4,00" becomes "€4"
                // and "$3.00" becomes "$3".
                final String priceUnlimited = sku.b.optString("price").replace(",00", "").replace(".00", "");

                // Details for any other SKU are ignored.
                if (skuValue.equals("com.garbeto.microblocker.pro")) {
                    // A user who already has Pro gets no price or purchase button; updatePriceView
                    // receives the SKU id instead of an empty string.
                    if (tier == SubscriptionActivity.SubscriptionTier.Pro) {
                        activity.updatePriceView(skuValue);
                    } else {
                        AppCompatTextView priceView = activity.findViewById(R.id.priceUnlimited);
                        priceView.setText(priceUnlimited);
                        // Text size 23 is in the TextView default unit, scaled pixels.
                        priceView.setTextSize(23);
                        // The listener captures this sku, so each tap buys exactly the item whose
                        // price is shown.
                        activity.findViewById(R.id.unlimited).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Builds the purchase parameters and launches the buy intent for this SKU
                                ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
                                skuDetailsList.add(sku);
                                if (skuDetailsList.isEmpty()) {
                                    throw new IllegalArgumentException("SkuDetails must be provided.");
                                }
                                int count = skuDetailsList.size();
                                for (int i = 0; i < count; i++) {
                                    if (skuDetailsList.get(i) == null) {
                                        throw new IllegalArgumentException("SKU cannot be null.");
                                    }
                                }
                                if (skuDetailsList.size() > 1) {
                                    SkuDetails firstDetails = skuDetailsList.get(0);
                                    String firstType = firstDetails.getType();
                                    int typeCount = skuDetailsList.size();
                                    for (int i = 0; i < typeCount; i++) {
                                        SkuDetails details = skuDetailsList.get(i);
                                        if (!firstType.equals("play_pass_subs") && !details.getType().equals("play_pass_subs")
                                                && !firstType.equals(details.getType())) {
                                            throw new IllegalArgumentException("SKUs should have the same type.");
                                        }
                                    }
                                    String firstPackage = firstDetails.c();
                                    int packageCount = skuDetailsList.size();
                                    for (int i = 0; i < packageCount; i++) {
                                        SkuDetails details = skuDetailsList.get(i);
                                        if (!firstType.equals("play_pass_subs") && !details.getType().equals("play_pass_subs")
                                                && !firstPackage.equals(details.c())) {
                                            throw new IllegalArgumentException("All SKUs must have the same package name.");
                                        }
                                    }
                                }
                                // Only the SKU list and field a are set; every other purchase
                                // option stays null, 0 or false, so later checks on those fields
                                // take their off branch.
                                d_2 purchaseParams = new d_2();
                                // Field a is true when the first SKU's c() value is non-empty,
                                // which on its own counts as an extra parameter needing client.k
                                // below.
                                purchaseParams.a = !skuDetailsList.get(0).c().isEmpty();
                                purchaseParams.b = null;
                                purchaseParams.e = null;
                                purchaseParams.c = null;
                                purchaseParams.d = null;
                                purchaseParams.f = 0;
                                purchaseParams.g = skuDetailsList;
                                purchaseParams.h = false;
                                BillingClientImpl client = (BillingClientImpl) activity.billingClient;
                                // When the client is not ready the tap reports o_2.l and builds no
                                // intent.
                                if (!client.isReady()) {
                                    ((s_2) client.d.l).a.a(o_2.l, null);
                                } else {
                                    ArrayList<SkuDetails> skus = new ArrayList<>();
                                    skus.addAll(purchaseParams.g);
                                    SkuDetails firstDetails = skus.get(0);
                                    String skuType = firstDetails.getType();
                                    // Subscription SKUs need client.h; in-app SKUs skip this
                                    // check.
                                    if (skuType.equals("subs") && !client.h) {
                                        a_2.b("BillingClient", "Current client doesn't support subscriptions.");
                                        ((s_2) client.d.l).a.a(o_2.n, null);
                                    } else {
                                        String skuToReplace = purchaseParams.c;
                                        // skuToReplace is always null here because field c was set
                                        // to null above, so this check does not stop a purchase
                                        // from this button.
                                        if (skuToReplace != null && !client.i) {
                                            a_2.b("BillingClient",
                                                    "Current client doesn't support subscriptions update.");
                                            ((s_2) client.d.l).a.a(o_2.o, null);
                                        } else if ((purchaseParams.h || purchaseParams.b != null || purchaseParams.e != null
                                                || purchaseParams.f != 0 || purchaseParams.a) && !client.k) {
                                            a_2.b("BillingClient",
                                                    "Current client doesn't support extra params for buy intent.");
                                            ((s_2) client.d.l).a.a(o_2.g, null);
                                        } else if (skus.size() > 1 && !client.p) {
                                            a_2.b("BillingClient",
                                                    "Current client doesn't support multi-item purchases.");
                                            ((s_2) client.d.l).a.a(o_2.p, null);
                                        } else {
                                            // Builds a comma-separated label of the SKUs for the
                                            // log lines; for one SKU it is just String.valueOf of
                                            // that entry with no separator.
                                            String skuNames = "";
                                            for (int i = 0; i < skus.size(); i++) {
                                                String prefix = String.valueOf(skuNames);
                                                String item = String.valueOf(skus.get(i));
                                                skuNames = new StringBuilder(prefix.length() + item.length())
                                                        .append(prefix).append(item).toString();
                                                if (i < skus.size() - 1) {
                                                    skuNames = String.valueOf(skuNames).concat(", ");
                                                }
                                            }
                                            // 41 is the combined length of the two fixed text
                                            // pieces, so the builder starts at the final length.
                                            a_2.a("BillingClient",
                                                    new StringBuilder(String.valueOf(skuNames).length() + 41 + skuType.length())
                                                            .append("Constructing buy intent for ").append(skuNames)
                                                            .append(", item type: ").append(skuType).toString());
                                            Future future;
                                            // client.k selects the bundle-based request; without
                                            // it a plain i_2 request is sent with only the SKU and
                                            // its type.
                                            if (client.k) {
                                                boolean pendingSupported = client.l;
                                                boolean pendingEnabled = client.q;
                                                String libraryVersion = client.b;
                                                Bundle bundle = new Bundle();
                                                // Every bundle carries the library version from
                                                // client.b, whatever else is added.
                                                bundle.putString("playBillingLibraryVersion", libraryVersion);
                                                int prorationMode = purchaseParams.f;
                                                if (prorationMode != 0) {
                                                    // prorationMode is added only when non-zero, and it
                                                    // is always 0 from this button.
                                                    bundle.putInt("prorationMode", prorationMode);
                                                }
                                                if (!TextUtils.isEmpty(purchaseParams.b)) {
                                                    bundle.putString("accountId", purchaseParams.b);
                                                }
                                                if (!TextUtils.isEmpty(purchaseParams.e)) {
                                                    bundle.putString("obfuscatedProfileId", purchaseParams.e);
                                                }
                                                if (purchaseParams.h) {
                                                    bundle.putBoolean("vr", true);
                                                }
                                                if (!TextUtils.isEmpty(purchaseParams.c)) {
                                                    bundle.putStringArrayList("skusToReplace",
                                                            new ArrayList<>(Arrays.asList(new String[]{purchaseParams.c})));
                                                }
                                                if (!TextUtils.isEmpty(purchaseParams.d)) {
                                                    bundle.putString("oldSkuPurchaseToken", purchaseParams.d);
                                                }
                                                if (!TextUtils.isEmpty(null)) {
                                                    bundle.putString("oldSkuPurchaseId", null);
                                                }
                                                if (!TextUtils.isEmpty(null)) {
                                                    bundle.putString("paymentsPurchaseParams", null);
                                                }
                                                // Pending purchases are enabled only when the client
                                                // both supports them (client.l) and has them turned
                                                // on (client.q).
                                                if (pendingSupported && pendingEnabled) {
                                                    bundle.putBoolean("enablePendingPurchases", true);
                                                }
                                                ArrayList<String> skuDetailsTokens = new ArrayList<>();
                                                ArrayList<String> offerIdTokens = new ArrayList<>();
                                                ArrayList<String> offerIds = new ArrayList<>();
                                                ArrayList<Integer> offerTypes = new ArrayList<>();
                                                int skuCount = skus.size();
                                                boolean hasOfferIdToken = false;
                                                boolean hasOfferId = false;
                                                boolean hasOfferType = false;
                                                // The offer lists are filled for every SKU,
                                                // including empty strings and zero types, so their
                                                // positions line up with the SKU list; each flag
                                                // records whether any entry is non-empty.
                                                for (int i = 0; i < skuCount; i++) {
                                                    SkuDetails details = skus.get(i);
                                                    if (!details.b.optString("skuDetailsToken").isEmpty()) {
                                                        skuDetailsTokens.add(details.b.optString("skuDetailsToken"));
                                                    }
                                                    String originalJson = details.a;
                                                    String offerIdToken = "";
                                                    try {
                                                        // The offer token is read from the raw JSON string
                                                        // in details.a, not from the parsed object in
                                                        // details.b; malformed JSON leaves it empty.
                                                        offerIdToken = new JSONObject(originalJson).optString("offer_id_token");
                                                    } catch (JSONException e) {
                                                        // token stays empty
                                                    }
                                                    String offerId = details.b.optString("offer_id");
                                                    int offerType = details.b.optInt("offer_type");
                                                    offerIdTokens.add(offerIdToken);
                                                    hasOfferIdToken |= !TextUtils.isEmpty(offerIdToken);
                                                    offerIds.add(offerId);
                                                    hasOfferId |= !TextUtils.isEmpty(offerId);
                                                    offerTypes.add(Integer.valueOf(offerType));
                                                    hasOfferType |= offerType != 0;
                                                }
                                                if (!skuDetailsTokens.isEmpty()) {
                                                    bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                                                }
                                                if (hasOfferIdToken) {
                                                    // An offer token the client cannot send (client.n
                                                    // false) ends the whole purchase with o_2.h before
                                                    // anything is requested.
                                                    if (!client.n) {
                                                        ((s_2) client.d.l).a.a(o_2.h, null);
                                                        return;
                                                    }
                                                    bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                                                }
                                                if (hasOfferId) {
                                                    bundle.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
                                                }
                                                if (hasOfferType) {
                                                    bundle.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
                                                }
                                                boolean hasPackageName;
                                                // hasPackageName records whether skuPackageName was
                                                // added, and that feeds the choice of API version
                                                // below.
                                                if (!TextUtils.isEmpty(firstDetails.c())) {
                                                    bundle.putString("skuPackageName", firstDetails.c());
                                                    hasPackageName = true;
                                                } else {
                                                    hasPackageName = false;
                                                }
                                                if (!TextUtils.isEmpty(null)) {
                                                    bundle.putString("accountName", null);
                                                }
                                                // The first SKU is sent as the main item, so only
                                                // the second and later ones are added as extras;
                                                // with a single SKU this block is skipped.
                                                if (skus.size() > 1) {
                                                    ArrayList<String> additionalSkus = new ArrayList<>(skus.size() - 1);
                                                    ArrayList<String> additionalSkuTypes = new ArrayList<>(skus.size() - 1);
                                                    for (int i = 1; i < skus.size(); i++) {
                                                        additionalSkus.add(skus.get(i).getSku());
                                                        additionalSkuTypes.add(skus.get(i).getType());
                                                    }
                                                    bundle.putStringArrayList("additionalSkus", additionalSkus);
                                                    bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                                                }
                                                // A PROXY_PACKAGE extra on the intent that opened
                                                // the activity is passed on with its installed
                                                // version name, or the text "package not found" when
                                                // the package manager cannot find it.
                                                if (!TextUtils.isEmpty(activity.getIntent().getStringExtra("PROXY_PACKAGE"))) {
                                                    String proxyPackage = activity.getIntent().getStringExtra("PROXY_PACKAGE");
                                                    bundle.putString("proxyPackage", proxyPackage);
                                                    try {
                                                        bundle.putString("proxyPackageVersion",
                                                                client.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
                                                    } catch (PackageManager.NameNotFoundException e) {
                                                        bundle.putString("proxyPackageVersion", "package not found");
                                                    }
                                                }
                                                // Picks the request version from the first case that
                                                // holds: 15 when client.o is set and a package name
                                                // was added, else 9 when client.l is set, else 7
                                                // when field h is set, else 6; for example client.o
                                                // false and client.l true gives 9.
                                                int apiVersion = client.o && hasPackageName ? 15 : client.l ? 9 : purchaseParams.h ? 7 : 6;
                                                // The bundle request goes through client.h with
                                                // 5000L and no extra callback.
                                                future = client.h(new v_2(client, apiVersion, firstDetails, skuType, purchaseParams, bundle), 5000L, null);
                                            } else {
                                                // The i_2 overload taking purchaseParams is used
                                                // only when a SKU is being replaced, which never
                                                // happens from this button.
                                                future = skuToReplace != null ? client.h(new i_2(client, purchaseParams, firstDetails), 5000L, null)
                                                        : client.h(new i_2(client, firstDetails, skuType), 5000L, null);
                                            }
                                            try {
                                                // Waits at most 5000 ms for the response Bundle, and
                                                // the wait happens inside the click handler.
                                                Bundle response = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                                                // a_2.d pulls the response code out of the bundle;
                                                // any non-zero code is passed as an e_2 to client.g
                                                // instead of launching anything.
                                                int responseCode = a_2.d(response, "BillingClient");
                                                a_2.e(response, "BillingClient");
                                                if (responseCode != 0) {
                                                    a_2.b("BillingClient",
                                                            new StringBuilder(52)
                                                                    .append("Unable to buy item, Error response code: ").append(responseCode)
                                                                    .toString());
                                                    e_2 errorResult = new e_2();
                                                    errorResult.a = responseCode;
                                                    client.g(errorResult);
                                                    return;
                                                }
                                                // The PendingIntent is passed on as the BUY_INTENT
                                                // extra, and ProxyBillingActivity is started with
                                                // it.
                                                Intent intent = new Intent(activity, ProxyBillingActivity.class);
                                                intent.putExtra("BUY_INTENT",
                                                        (PendingIntent) response.getParcelable("BUY_INTENT"));
                                                activity.startActivity(intent);
                                            } catch (TimeoutException | CancellationException e) {
                                                a_2.b("BillingClient",
                                                        new StringBuilder(String.valueOf(skuNames).length() + 68)
                                                                .append("Time out while launching billing flow: ; for sku: ")
                                                                .append(skuNames).append("; try to reconnect").toString());
                                                ((s_2) client.d.l).a.a(o_2.m, null);
                                                return;
                                            } catch (Exception e) {
                                                // Any other failure while waiting, including an
                                                // exception thrown inside the request, is reported
                                                // as o_2.l.
                                                a_2.b("BillingClient",
                                                        new StringBuilder(String.valueOf(skuNames).length() + 69)
                                                                .append("Exception while launching billing flow: ; for sku: ")
                                                                .append(skuNames).append("; try to reconnect").toString());
                                                ((s_2) client.d.l).a.a(o_2.l, null);
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
        } else
            activity.updatePriceView(flowParams.a);
    }
}
