/*
 * Implements several callback interfaces, mostly with no-op or fixed results, plus two real
 * conversions. One copies a response payload buffer into a byte resource; the other parses a
 * settings JSON object into a SettingsModel. isMainThread compares the calling thread's looper
 * with the main looper. Analytics events are dropped, with at most a debug log line.
 */
package app.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import app.bitmap.BitmapListener;

import app.cache.CacheConfig;

import app.resource.Resource;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import app.transform.TransformTarget;

import org.json.JSONException;
import org.json.JSONObject;

import app.response.ResponseData;
import app.options.Options;
import app.store.SettingsCache;
import app.settings.model.AppSettings;
import app.settings.model.FeatureSettings;
import app.settings.model.SettingsModel;
import app.resource.bytes.ByteResource;
import app.util.BufferUtils;
import app.analytics.AnalyticsListener;
import app.image.ImageCallback;
import app.listener.FinishListener;
import app.parser.SettingsParser;

public class CrashlyticsCallbacks implements AnalyticsListener, ImageCallback, FinishListener, SettingsParser, BitmapListener {

    /**
     * The int argument is ignored.
     */
    public CrashlyticsCallbacks(int i) {
    }

    public static final boolean isMainThread() {
        // Looper.myLooper returns null on a thread without a looper, so such threads count as not
        // main.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @Override
    public boolean isBitmapEligible(Context context, Bitmap bitmap, float f) {
        // Every bitmap is declined, whatever the context and factor.
        return false;
    }

    public void transform(TransformTarget target, float f, float f2, float f3) {
        throw null;
    }

    @Override
    public void onBitmapChanged(Bitmap bitmap, Bitmap bitmap2) {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void logAnalyticsEvent(String str, Bundle bundle) {
        // The message appears only when debug logging is enabled for this
        // tag; the event itself is always dropped.
        if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
            Log.d("FirebaseCrashlytics", "Skipping logging Crashlytics event to Firebase, no Firebase Analytics", null);
        }
    }

    @Override
    public Resource<byte[]> wrapBufferBytes(Resource<ResponseData> resource, Options options) {
        // A read-only view is used so nothing here can write to the payload's bytes.
        ByteBuffer asReadOnlyBuffer = resource.get().payload.data.data.getData().asReadOnlyBuffer();
        AtomicReference<?> cache = BufferUtils.cache;
        BufferUtils.ArrayView arrayView;
        if (!asReadOnlyBuffer.isReadOnly() && asReadOnlyBuffer.hasArray()) {
            byte[] array = asReadOnlyBuffer.array();
            int arrayOffset = asReadOnlyBuffer.arrayOffset();
            int limit = asReadOnlyBuffer.limit();
            arrayView = new BufferUtils.ArrayView(array, arrayOffset, limit);
        } else {
            arrayView = null;
        }
        byte[] bArr;
        // The backing array is returned without copying only when it spans exactly the buffer:
        // offset 0 and a limit equal to the array length.
        if (arrayView != null && arrayView.offset == 0 && arrayView.limit == arrayView.data.length) {
            bArr = asReadOnlyBuffer.array();
        } else {
            // Copies through a second view rewound to 0, so the first view's position is left
            // alone; a limit of 10 yields a 10-byte array.
            ByteBuffer asReadOnlyBuffer2 = asReadOnlyBuffer.asReadOnlyBuffer();
            bArr = new byte[asReadOnlyBuffer2.limit()];
            ((Buffer) asReadOnlyBuffer2).position(0);
            asReadOnlyBuffer2.get(bArr);
        }
        return new ByteResource(bArr);
    }

    @Override
    public SettingsModel parseSettings(SettingsCache settingsCache, JSONObject jSONObject) throws JSONException {
        CacheConfig cacheConfig;
        FeatureSettings featureSettings;
        long expiresAt;
        // A missing settings_version becomes 0 and a missing cache_duration 3600, treated as
        // seconds by the expiry calculation below.
        int settingsVersion = jSONObject.optInt("settings_version", 0);
        int cacheDuration = jSONObject.optInt("cache_duration", 3600);
        // fabric, app and features must be present, as must status, bundle_id and org_id;
        // getJSONObject and getString throw JSONException when any is absent.
        JSONObject fabric = jSONObject.getJSONObject("fabric");
        JSONObject app = jSONObject.getJSONObject("app");
        String status = app.getString("status");
        // A status of "new" selects the update URL without the bundle id; any other status appends
        // bundle_id to it.
        boolean isNew = "new".equals(status);
        String bundleId = fabric.getString("bundle_id");
        String orgId = fabric.getString("org_id");
        String updateUrl = isNew ? "https://update.crashlytics.com/spi/v1/platforms/android/apps" : String.format(Locale.US, "https://update.crashlytics.com/spi/v1/platforms/android/apps/%s", bundleId);
        String reportsUrl = String.format(Locale.US, "https://reports.crashlytics.com/spi/v1/platforms/android/apps/%s/reports", bundleId);
        String ndkReportsUrl = String.format(Locale.US, "https://reports.crashlytics.com/sdk-api/v1/platforms/android/apps/%s/minidumps", bundleId);
        // update_required defaults to false and both upload variants to 0 when absent.
        boolean updateRequired = app.optBoolean("update_required", false);
        AppSettings appSettings = new AppSettings(status, updateUrl, reportsUrl, ndkReportsUrl, bundleId, orgId, updateRequired, app.optInt("report_upload_variant", 0), app.optInt("native_report_upload_variant", 0));
        // The cache config uses fixed values, not anything from the JSON.
        cacheConfig = new CacheConfig(8, 4);
        JSONObject features = jSONObject.getJSONObject("features");
        // collect_reports defaults to true and collect_anrs to false.
        featureSettings = new FeatureSettings(features.optBoolean("collect_reports", true), features.optBoolean("collect_anrs", false));
        // An explicit expires_at is used as given; otherwise expiry is now plus cache_duration
        // seconds, so 3600 adds 3600000 ms.
        if (jSONObject.has("expires_at")) {
            expiresAt = jSONObject.optLong("expires_at");
        } else {
            // settingsCache must be non-null only on this path; requireNonNull throws
            // NullPointerException otherwise.
            Objects.requireNonNull(settingsCache);
            expiresAt = (cacheDuration * 1000L) + System.currentTimeMillis();
        }
        return new SettingsModel(expiresAt, appSettings, cacheConfig, featureSettings, settingsVersion, cacheDuration);
    }
}
