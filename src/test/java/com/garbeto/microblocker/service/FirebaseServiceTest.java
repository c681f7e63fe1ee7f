/*
 * Builds FirebaseService through Robolectric, passes it RemoteMessages built in the test, and
 * counts what appears in the shadow NotificationManager. Only a version_code of "-1" should
 * produce a notification.
 */
package com.garbeto.microblocker.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirebaseServiceTest {
    /**
     * JUnit makes a new test object for each test, so each test gets its own created service, and
     * Robolectric gives each test a fresh application and notification list.
     */
    private final FirebaseService service = Robolectric.buildService(FirebaseService.class).create().get();

    // A push with version_code -1 posts one notification with the message's title and content.
    @Test
    public void versionMinusOneIsShown() {
        // The builder's argument is only the message's destination; the data keys are what the
        // service reads.
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("version_code", "-1")
                .addData("title", "Notice").addData("content", "Hello").build());

        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        assertEquals("Notice", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    // Any other push (another version_code, or none) posts nothing.
    @Test
    public void otherMessagesAreDropped() {
        // This message has a title but version_code "12", and the next has no version_code at all;
        // neither may post anything.
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("version_code", "12").addData("title", "Notice").build());
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("title", "Notice").build());

        assertEquals(0, notifications().size());
    }

    private static List<Notification> notifications() {
        // Collects every notification posted so far in this test's application.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
