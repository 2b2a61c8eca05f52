/*
 * Adapts a RemoteNotificationListener to a local JMX NotificationListener. When the MBean server
 * calls handleNotification, the notification is forwarded to the remote listener together with the
 * client's handle in place of the JMX handback. Every wrapper made by create is kept in the static
 * handle2wrapper map under its handle, so registration code can find it again for removal. forget
 * removes every wrapper of one remote listener from both the MBean server and the map, using the
 * static mbeanServer, which setMBeanServer must set first.
 */
package com.obnefen.eas.management.ejb;

import com.obnefen.eas.util.management.RemoteNotificationListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.apache.log4j.Category;

/**
 * Handles notifications for remote notification listeners
 */
class NotificationListenerWrapper implements
        NotificationListener {
    // Logging
    static final Category log;
    static {
        log = Category.getInstance(NotificationListenerWrapper.class);
    }

    RemoteNotificationListener remoteNotificationListener;

    ObjectName objectName;

    // Error control

    int errorCount;

    /**
     * This is the client's handle, passed to the remote listener on every notification instead of
     * the JMX handback.
     */
    Object handle;

    /** The singleton handle to NotificationListenerWrapper map */
    static Map handle2wrapper = new Hashtable();

    static MBeanServer mbeanServer;

    static void setMBeanServer(MBeanServer mBeanServer) {
        // Only the first non-null server is kept and later calls are ignored, so all wrappers
        // share that one server.
        if (mbeanServer == null)
            mbeanServer = mBeanServer;
    }

    static NotificationListenerWrapper create(
            RemoteNotificationListener rnl, Serializable handle,
            ObjectName objectName) {
        NotificationListenerWrapper result = new NotificationListenerWrapper(
                rnl, handle, objectName);
        synchronized (handle2wrapper) {
            // A second create with an equal handle replaces the earlier wrapper in the map.
            handle2wrapper.put(handle, result);
        }
        return result;
    }

    private NotificationListenerWrapper(
            RemoteNotificationListener rnl, Serializable h, ObjectName on) {
        remoteNotificationListener = rnl;
        objectName = on;
        handle = h;
    }

    static NotificationListenerWrapper lookup(Serializable handle) {
        // The read relies on Hashtable's own method locking, and it returns null for an unknown
        // handle.
        return (NotificationListenerWrapper) handle2wrapper
                .get(handle);
    }

    static void remove(Serializable handle) {
        synchronized (handle2wrapper) {
            handle2wrapper.remove(handle);
        }
    }

    static void forget(RemoteNotificationListener rnl) {
        // Keys are collected during the loop and removed afterwards, because removing from the map
        // while iterating its key set would break the fail-fast iterator.
        ArrayList toBeRemoved = new ArrayList();
        synchronized (handle2wrapper) {
            Set keys = handle2wrapper.keySet();
            for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
                Object key = iterator.next();
                NotificationListenerWrapper wrapper = (NotificationListenerWrapper) handle2wrapper
                        .get(key);
                // Matching uses equals, so every wrapper whose listener equals rnl is dropped,
                // whatever MBean it listens on.
                if (rnl.equals(wrapper.remoteNotificationListener)) {
                    try {
                        mbeanServer.removeNotificationListener(
                                wrapper.objectName, wrapper);
                    } catch (Exception e) {
                        // A failed removal is only logged; the entry is still dropped from the map
                        // below.
                        log.warn("Unable to remove NotificationListener"
                                + " on " + wrapper.objectName
                                + ", mbeanServer=" + mbeanServer, e);
                    }
                    toBeRemoved.add(key);
                }
            }
            for (Iterator iterator = toBeRemoved.iterator(); iterator
                    .hasNext();) {
                handle2wrapper.remove(iterator.next());
            }
            if (log.isDebugEnabled())
                log.debug("Did remove "
                        + toBeRemoved.size() + " NotificationListeners");
        }
    }

    public void handleNotification(Notification notification,
            java.lang.Object handback) {
        try {
            if (log.isDebugEnabled()){
              log
                      .debug("NotificationListenerWrapper.handleNotification(): before remoteNotificationListener.handleNotification"
                              + "src=" +notification.getSource() + ", type=" + notification.getType() + ", msg=" + notification.getMessage());
            }
            remoteNotificationListener.handleNotification(notification,
                    handle);
            if (log.isDebugEnabled())
                log
                        .debug("handleNotification(): after remoteNotificationListener.handleNotification");
            // Reset errorCount, at this point, we know that we can write
            // to the remote session
            errorCount = 0;

        } catch (Exception e) {
            // Any success resets errorCount to zero, so it counts consecutive failures of this
            // wrapper; the 51st failure in a row triggers forget for this remote listener.
            errorCount++;
            if (errorCount > 50) {
                if (log.isDebugEnabled())
                    log
                            .debug("Trying to remove call registered listeners, due to an errorCount > 50 (the client is possible dead");
                forget(remoteNotificationListener);
            }
        }
    }
    
}
