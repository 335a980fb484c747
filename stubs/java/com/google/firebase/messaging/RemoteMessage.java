/*
 * Stand-in for firebase-messaging 17.x's RemoteMessage: the sender, the data pairs and the
 * notification part of a push message.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    final String from;
    final Map<String, String> data;
    final Notification notification;

    public RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from;
        this.data = data;
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        final String title;

        public Notification(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }
}
