/*
 * Client-side proxy for a remote billing service. Each method fills a data parcel in a fixed field
 * order, sends it under its own transaction code through transactAndGetReply, then reads one
 * Bundle (an int for isBillingSupported) from the reply and recycles the reply. Parcels are
 * decoded by position, so the write order in each method must match what the receiving side reads.
 * Some methods write constants in place of their arguments, so the parameter list does not always
 * show what is sent.
 */
package billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import ipc.BinderProxy;

import java.util.List;

public final class BillingServiceProxy extends BinderProxy implements IBillingService {
    public BillingServiceProxy(IBinder iBinder) {
        super(iBinder);
    }

    @Override // billing.IBillingService
    public final Bundle getSkuDetails(int apiVersion, String packageName, List<String> skus, String sku, String type, String payload) {
        Parcel data = obtainData();
        // The version slot gets the constant 5 and the type slot the constant "subs" regardless of
        // apiVersion and type; the skus go as a string list, then sku, and the payload slot is
        // written as null.
        data.writeInt(5);
        data.writeString(packageName);
        data.writeStringList(skus);
        data.writeString(sku);
        data.writeString("subs");
        data.writeString(null);
        // Transaction code 7; the Bundle is read out before the reply is recycled, since a
        // recycled Parcel must not be read again.
        Parcel reply = transactAndGetReply(7, data);
        Bundle bundle = ParcelUtils.readParcelable(reply, Bundle.CREATOR);
        reply.recycle();
        return bundle;
    }

    @Override // billing.IBillingService
    public final Bundle getBuyIntentExtra(int apiVersion, String packageName, String sku, String type, String payload, Bundle extras) {
        Parcel data = obtainData();
        // Together with isBillingSupported, one of the two methods that write the apiVersion
        // argument itself rather than a constant.
        data.writeInt(apiVersion);
        data.writeString(packageName);
        data.writeString(sku);
        data.writeString(type);
        data.writeString(null);
        // The 1 marks that a non-null Bundle follows, matching the AIDL convention of a presence
        // marker before each Parcelable argument.
        data.writeInt(1);
        extras.writeToParcel(data, 0);
        Parcel reply = transactAndGetReply(8, data);
        Bundle bundle2 = ParcelUtils.readParcelable(reply, Bundle.CREATOR);
        reply.recycle();
        return bundle2;
    }

    @Override // billing.IBillingService
    public final Bundle isBillingSupportedExtra(int apiVersion, String packageName, String type, Bundle extras) {
        Parcel data = obtainData();
        // Writes the constant 3 as version and sends under transaction code 2.
        data.writeInt(3);
        data.writeString(packageName);
        data.writeString(type);
        data.writeInt(1);
        extras.writeToParcel(data, 0);
        Parcel reply = transactAndGetReply(2, data);
        Bundle bundle2 = ParcelUtils.readParcelable(reply, Bundle.CREATOR);
        reply.recycle();
        return bundle2;
    }

    @Override // billing.IBillingService
    public final Bundle getBuyIntentWithOptions(int apiVersion, String packageName, String type, Bundle params, Bundle extras) {
        Parcel data = obtainData();
        data.writeInt(10);
        data.writeString(packageName);
        data.writeString(type);
        // Both Bundles are written, each preceded by its own presence marker, params first;
        // transaction code 901.
        data.writeInt(1);
        params.writeToParcel(data, 0);
        data.writeInt(1);
        extras.writeToParcel(data, 0);
        Parcel reply = transactAndGetReply(901, data);
        Bundle bundle3 = ParcelUtils.readParcelable(reply, Bundle.CREATOR);
        reply.recycle();
        return bundle3;
    }

    @Override // billing.IBillingService
    public final Bundle getBuyIntentToReplace(int apiVersion, String packageName, String sku, String type, Bundle extras) {
        Parcel data = obtainData();
        // Writes the constant 9 as version; sku precedes type, and the call uses transaction code
        // 11.
        data.writeInt(9);
        data.writeString(packageName);
        data.writeString(sku);
        data.writeString(type);
        data.writeInt(1);
        extras.writeToParcel(data, 0);
        Parcel reply = transactAndGetReply(11, data);
        Bundle bundle2 = ParcelUtils.readParcelable(reply, Bundle.CREATOR);
        reply.recycle();
        return bundle2;
    }

    @Override // billing.IBillingService
    public final Bundle getPurchaseIntent(int apiVersion, String packageName, String type, String token) {
        Parcel data = obtainData();
        // Writes the constant 3 as version and the token as the last string; transaction code 4.
        data.writeInt(3);
        data.writeString(packageName);
        data.writeString(type);
        data.writeString(token);
        Parcel reply = transactAndGetReply(4, data);
        Bundle bundle = ParcelUtils.readParcelable(reply, Bundle.CREATOR);
        reply.recycle();
        return bundle;
    }

    @Override // billing.IBillingService
    public final Bundle getPurchaseIntentExtra(int apiVersion, String packageName, String type, Bundle extras) {
        Parcel data = obtainData();
        // Writes the constant 9 as version; transaction code 902.
        data.writeInt(9);
        data.writeString(packageName);
        data.writeString(type);
        data.writeInt(1);
        extras.writeToParcel(data, 0);
        Parcel reply = transactAndGetReply(902, data);
        Bundle bundle2 = ParcelUtils.readParcelable(reply, Bundle.CREATOR);
        reply.recycle();
        return bundle2;
    }

    @Override // billing.IBillingService
    public final int isBillingSupported(int apiVersion, String packageName, String type) {
        Parcel data = obtainData();
        data.writeInt(apiVersion);
        data.writeString(packageName);
        data.writeString(type);
        Parcel reply = transactAndGetReply(1, data);
        // The reply here is a bare int rather than a Bundle.
        int readInt = reply.readInt();
        reply.recycle();
        return readInt;
    }

    @Override // billing.IBillingService
    public final Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        Parcel data = obtainData();
        // Writes the constant 3 as version and a null payload; transaction code 3.
        data.writeInt(3);
        data.writeString(packageName);
        data.writeString(sku);
        data.writeString(type);
        data.writeString(null);
        Parcel reply = transactAndGetReply(3, data);
        Bundle bundle = ParcelUtils.readParcelable(reply, Bundle.CREATOR);
        reply.recycle();
        return bundle;
    }
}
