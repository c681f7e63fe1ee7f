package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase.PurchaseState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import billing.ParcelUtils;
import ipc.BinderProxy;

/**
 * Stand-in for the store app's billing service, which can't be had here: a Binder that reads each transaction
 * in the order the app's billing.BillingServiceProxy writes it and answers from what the store holds.
 * Unpaid: it offers nothing, owns nothing and cancels every buy until a test calls offer, own or allowSale.
 */
public class StoreStandIn extends Binder {
    public static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";

    private static final Map<String, Map<String, Object>> offers = new LinkedHashMap<>(); // by SKU
    public static final Map<String, Map<String, Object>> owned = new LinkedHashMap<>(); // purchases by token
    private static int saleState; // the state a completed buy's purchase gets; 0 cancels the buy
    private static String buying; // the SKU on the purchase screen

    private final Context context;

    private StoreStandIn(Context context) {
        this.context = context;
    }

    public static IBinder bind(Context context) {
        return new StoreStandIn(context.getApplicationContext());
    }

    public static void offer(String sku, String type, String price) {
        offers.put(sku, Map.of("productId", sku, "type", type, "price", price));
    }

    // an in-app purchase the user already owns
    public static void own(String sku, String token, boolean acknowledged) {
        owned.put(token, purchase(sku, BillingClient.SkuType.INAPP, token, PurchaseState.PURCHASED, acknowledged));
    }

    // lets the next buy complete, its purchase in purchaseState (PurchaseState.PURCHASED or PENDING)
    public static void allowSale(int purchaseState) {
        saleState = purchaseState;
    }

    public static void reset() {
        offers.clear();
        owned.clear();
        saleState = 0;
        buying = null;
    }

    // The user leaving the purchase screen: the answer it gives back to ProxyBillingActivity.
    public static Intent complete() {
        Intent answer = new Intent();
        if (saleState == 0 || buying == null) {
            return answer.putExtra("RESPONSE_CODE", BillingResponseCode.USER_CANCELED);
        }
        // Tokens here are "token" plus the number of owned purchases, so the first sale with
        // nothing owned gets token0.
        String token = "token" + owned.size();
        Map<String, Object> purchase = purchase(buying, (String) offers.get(buying).get("type"), token, saleState, false);
        owned.put(token, purchase);
        buying = null;
        // The answer has no INAPP_DATA_SIGNATURE, which the store's purchase result carries next
        // to INAPP_PURCHASE_DATA.
        return answer.putExtra("RESPONSE_CODE", BillingResponseCode.OK)
                .putExtra("INAPP_PURCHASE_DATA", new JSONObject(purchase).toString());
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code > LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        // every call starts with the interface token, the API version and the caller's package name
        data.enforceInterface(BinderProxy.DESCRIPTOR);
        data.readInt();
        data.readString();
        Bundle answer;
        switch (code) {
            case 1: // billing supported: type; answered with a plain int
                String type = data.readString();
                reply.writeNoException();
                reply.writeInt(type.equals("inapp") || type.equals("subs") ? BillingResponseCode.OK : BillingResponseCode.BILLING_UNAVAILABLE);
                return true;
            case 2: // SKU details: type, then a Bundle with the SKUs (ITEM_ID_LIST)
                answer = details(data.readString(), ParcelUtils.readParcelable(data, Bundle.CREATOR).getStringArrayList("ITEM_ID_LIST"));
                break;
            case 3: // buy: SKU, type, payload
            case 8: // buy with extra params: SKU, type, payload, extras
                // The payload and extras are never read, so the purchase JSON gets no
                // developerPayload, unlike the store's.
                answer = buy(data.readString(), data.readString());
                break;
            case 4: // purchases: type, continuation token
                answer = purchases(data.readString());
                break;
            case 902: // acknowledge: purchase token, extras
                answer = acknowledge(data.readString());
                break;
            default:
                return false;
        }
        reply.writeNoException();
        reply.writeInt(1);
        answer.writeToParcel(reply, 0);
        return true;
    }

    private static Bundle details(String type, List<String> skus) {
        ArrayList<String> list = new ArrayList<>();
        for (String sku : skus) {
            Map<String, Object> offer = offers.get(sku);
            if (offer != null && offer.get("type").equals(type)) {
                list.add(new JSONObject(offer).toString());
            }
        }
        Bundle answer = result(BillingResponseCode.OK);
        answer.putStringArrayList("DETAILS_LIST", list);
        return answer;
    }

    private Bundle buy(String sku, String type) {
        Map<String, Object> offer = offers.get(sku);
        if (offer == null || !offer.get("type").equals(type)) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        for (Map<String, Object> purchase : owned.values()) {
            if (purchase.get("productId").equals(sku)) {
                return result(BillingResponseCode.ITEM_ALREADY_OWNED);
            }
        }
        buying = sku;
        Bundle answer = result(BillingResponseCode.OK);
        Intent screen = new Intent(PURCHASE_SCREEN).setPackage("com.android.vending");
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    private static Bundle purchases(String type) {
        ArrayList<String> list = new ArrayList<>();
        for (Map<String, Object> purchase : owned.values()) {
            if (purchase.get("type").equals(type)) {
                list.add(new JSONObject(purchase).toString());
            }
        }
        Bundle answer = result(BillingResponseCode.OK);
        // Only INAPP_PURCHASE_DATA_LIST is filled; the store's answer also has
        // INAPP_PURCHASE_ITEM_LIST and INAPP_DATA_SIGNATURE_LIST.
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", list);
        return answer;
    }

    private static Bundle acknowledge(String token) {
        Map<String, Object> purchase = owned.get(token);
        if (purchase == null) {
            return result(BillingResponseCode.ITEM_NOT_OWNED);
        }
        purchase.put("acknowledged", true);
        return result(BillingResponseCode.OK);
    }

    private static Bundle result(int code) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }

    private static Map<String, Object> purchase(String sku, String type, String token, int state, boolean acknowledged) {
        return new HashMap<>(Map.of("productId", sku, "type", type, "purchaseToken", token,
                "purchaseState", state, "acknowledged", acknowledged));
    }
}
