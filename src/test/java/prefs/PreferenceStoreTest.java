/*
 * Checks that PreferenceStore uses the same list separator and object format as the code that
 * reads and writes these preferences directly. That code is RunningService.isWhitelisted,
 * EventStore.isIgnoredApp, IgnoredAppReceiver and SubscriptionActivity.
 */
package prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.garbeto.microblocker.SubscriptionActivity;
import com.garbeto.microblocker.service.RunningService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.blocker.EventStore;
import app.receivers.IgnoredAppReceiver;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    // Lists: what the store writes the direct readers split, and what IgnoredAppReceiver writes the store reads.
    @Test
    public void listsUseTheSeparatorOfTheDirectReaders() {
        PreferenceStore store = new PreferenceStore(context);
        // A key that was never written reads as an empty list.
        assertTrue(store.getList("ignored_apps").isEmpty());
        store.putList("whitelisted_apps", Arrays.asList("a.app", "b.app"));
        assertTrue(RunningService.isWhitelisted(context, "b.app"));
        // "a" is a prefix of "a.app" yet does not match, so the reader compares whole list items.
        assertFalse(RunningService.isWhitelisted(context, "a"));

        // Pro is stored first, because the receiver adds an app to the ignored list only for a pro
        // user.
        store.putObject("subscription", SubscriptionActivity.SubscriptionTier.Pro);
        // The service is built without create(), so onCreate does not run, and the notification
        // manager the receiver uses through it is assigned by hand.
        RunningService service = Robolectric.buildService(RunningService.class).get();
        service.notificationManager = context.getSystemService(NotificationManager.class);
        // The receiver reads the package from the "package-name" extra.
        new IgnoredAppReceiver(service).onReceive(context, new Intent().putExtra("package-name", "c.app"));
        new IgnoredAppReceiver(service).onReceive(context, new Intent().putExtra("package-name", "d.app"));

        // Two receiver calls append in call order, and the store reads both back.
        assertEquals(Arrays.asList("c.app", "d.app"), store.getList("ignored_apps"));
        assertTrue(EventStore.isIgnoredApp(context, "d.app"));
    }

    // Objects: the tier as SubscriptionActivity stores it (Gson JSON) is what the store reads, and back.
    @Test
    public void objectsAreGsonJsonAsSubscriptionActivityKeepsThem() {
        PreferenceStore store = new PreferenceStore(context);
        // Writes the raw JSON string with commit, so the value is on disk before getObject reads
        // it.
        store.preferences.edit().putString("subscription", "\"Pro\"").commit();
        assertEquals(SubscriptionActivity.SubscriptionTier.Pro, store.getObject("subscription", SubscriptionActivity.SubscriptionTier.class));

        store.putObject("subscription", SubscriptionActivity.SubscriptionTier.None);
        // After None is stored, isPro reads false; after Pro, it reads true.
        assertFalse(SubscriptionActivity.isPro(context));
        store.putObject("subscription", SubscriptionActivity.SubscriptionTier.Pro);
        assertTrue(SubscriptionActivity.isPro(context));
    }
}
