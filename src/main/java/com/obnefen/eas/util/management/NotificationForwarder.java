package com.obnefen.eas.util.management;

import java.util.Hashtable;
import java.util.Map;

import javax.management.Notification;
import javax.management.NotificationListener;

/**
 * The client-side call back of a ListenerRegistrationImpl: hands each notification to the listener
 * registered under the handle it comes with, together with that registration's handback.
 */
class NotificationForwarder implements RemoteNotificationListener {
    /** handle to {ObjectName, NotificationListener, handback} */
    Map registrations = new Hashtable();

    /**
     * A handle that was never added, or was already removed, is dropped without a word. The
     * Hashtable lets remote callbacks run alongside add and remove.
     */
    public void handleNotification(Notification notification, Object handle) {
        Object[] entry = (Object[]) registrations.get(handle);
        if (entry != null)
            ((NotificationListener) entry[1]).handleNotification(notification, entry[2]);
    }
}
