/*
 * Robolectric tests of CrashlyticsCallbacks' parseSettings and wrapBufferBytes. The settings
 * helper builds a base JSON: fabric with bundle_id and org_id, app with a status, and an empty
 * features object. Each test then adds expires_at or cache_duration, or removes a key. The buffer
 * tests wrap a ByteBuffer in the ResponseData chain and read the bytes back through the returned
 * Resource.
 */
package app.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

import app.options.Options;
import app.response.ResponseData;
import app.settings.model.SettingsModel;
import app.store.SettingsCache;

@RunWith(RobolectricTestRunner.class)
public class CrashlyticsCallbacksTest {
    private final CrashlyticsCallbacks callbacks = new CrashlyticsCallbacks(0);

    // parseSettings: a given expires_at is kept; any status but "new" puts the bundle id in the apps URL.
    @Test
    public void keepsTheGivenExpiry() throws JSONException {
        // A null SettingsCache is accepted here because expires_at is present.
        SettingsModel model = callbacks.parseSettings(null, settings("activated").put("expires_at", 1234L));

        assertEquals(1234L, model.expiresAtMillis);
        assertEquals("https://update.crashlytics.com/spi/v1/platforms/android/apps/com.x", model.appSettings.url);
        assertEquals("https://reports.crashlytics.com/spi/v1/platforms/android/apps/com.x/reports", model.appSettings.reportsUrl);
        // features was empty, so these are the parser's defaults: collectReports true and
        // collectAnrs false.
        assertTrue(model.featureSettings.collectReports);
        assertFalse(model.featureSettings.collectAnrs);
    }

    // parseSettings: without expires_at the settings expire cache_duration seconds from now.
    @Test
    public void expiresAfterTheCacheDuration() throws JSONException {
        // Captured before the call so the expiry can be bounded on both sides. 60 seconds is 60000
        // ms after before, and the expiry can be no later than 60000 ms after the call returns.
        long before = System.currentTimeMillis();
        SettingsModel model = callbacks.parseSettings(new SettingsCache(), settings("new").put("cache_duration", 60));

        assertTrue(model.expiresAtMillis >= before + 60000L && model.expiresAtMillis <= System.currentTimeMillis() + 60000L);
        assertEquals(60, model.cacheDuration);
        // With status "new" the URL stops at apps, without the bundle id.
        assertEquals("https://update.crashlytics.com/spi/v1/platforms/android/apps", model.appSettings.url);
    }

    // parseSettings: a missing required key fails.
    @Test(expected = JSONException.class)
    public void missingRequiredKeyThrows() throws JSONException {
        JSONObject json = settings("new");
        // Dropping features alone is enough to make parsing fail.
        json.remove("features");
        callbacks.parseSettings(new SettingsCache(), json);
    }

    // wrapBufferBytes: a buffer over a whole array gives all its bytes, a slice only the slice's.
    @Test
    public void wrapsWholeArraysAndSlices() {
        byte[] bytes = {1, 2, 3, 4, 5};

        assertArrayEquals(bytes, wrap(ByteBuffer.wrap(bytes)));
        // wrap(bytes, 1, 3) covers indexes 1 to 3, and slice turns that into a buffer whose own
        // offset is 1 into the same array. Only 2, 3 and 4 may come back, not the whole backing
        // array.
        assertArrayEquals(new byte[]{2, 3, 4}, wrap(ByteBuffer.wrap(bytes, 1, 3).slice()));
    }

    private byte[] wrap(ByteBuffer buffer) {
        ResponseData data = new ResponseData(new ResponseData.Payload(new ResponseData.Content(new ResponseData.Source(buffer))));
        // The lambda serves as the Resource<ResponseData> that wrapBufferBytes takes, and get on
        // the result yields the bytes.
        return callbacks.wrapBufferBytes(() -> data, new Options()).get();
    }

    /**
     * Every call builds a new object, so a test that changes it leaves the other tests untouched.
     */
    private static JSONObject settings(String status) throws JSONException {
        return new JSONObject()
                .put("fabric", new JSONObject().put("bundle_id", "com.x").put("org_id", "org"))
                .put("app", new JSONObject().put("status", status))
                .put("features", new JSONObject());
    }
}
