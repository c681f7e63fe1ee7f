/*
 * Handles push messages and topic subscriptions. An incoming message shows a notification only
 * when its data map carries version_code equal to "-1", with title and content taken from that
 * same map. Errors in both subscription changes and message handling are swallowed.
 */
package com.garbeto.microblocker.service;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FirebaseService extends FirebaseMessagingService {
    
    /**
     * Only errors thrown by the call itself are caught; the result of the returned task is not
     * checked.
     */
    public static void setTopicSubscription(String topic, boolean subscribe) {
        try {
            if(subscribe) {
                FirebaseMessaging.getInstance().subscribeToTopic(topic);
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
            }
        } catch (Throwable ignored) {
            
        }
    }

    @Override
    public void onNewToken(String s) {

    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        Map<String,String> data = message.getData();
        // Messages without version_code are dropped before any work.
        if(!data.containsKey("version_code")) { return; }
        

        try {
            String appVersion = data.get("version_code");

            // String.valueOf(-1) is "-1", so a value such as "42" shows nothing.
            if(appVersion != null && appVersion.equals(String.valueOf(-1))) {
                // A missing title or content key is passed on as null.
                RunningService.showNotification(this, data.get("title"), data.get("content"));
            }
        } catch (Throwable ignored) {
            
        }
    }
}
