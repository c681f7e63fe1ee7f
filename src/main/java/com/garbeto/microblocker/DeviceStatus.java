/*
 * Application subclass that, on first creation, records itself in a static field, initializes
 * Firebase and subscribes the device to two messaging topics.
 */
package com.garbeto.microblocker;

import android.app.Application;

import com.garbeto.microblocker.service.FirebaseService;
import com.google.firebase.FirebaseApp;

public class DeviceStatus extends Application {

    public static DeviceStatus instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Setup runs only while no instance is recorded, so it happens at most once per process.
        if (instance == null) {
            instance = this;
            FirebaseApp.initializeApp(getApplicationContext());
            FirebaseService.setTopicSubscription("android_all", true);
            FirebaseService.setTopicSubscription("android_micro_blocker", true);
        }
    }
}
