/*
 * Parcel helper that reads an optional Parcelable written behind an int presence marker.
 */
package billing;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelUtils {
    // Reads an object written after a presence marker: 0 means none was written.
    public static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }
}
