package com.obnefen.eas.util.management;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.management.Notification;

/**
 * Call back through which the server hands a notification to a remote client.
 */
public interface RemoteNotificationListener extends Remote {
    /**
     * From NotificationForwarder the handback is the registration handle, not the client's own
     * handback.
     */
    void handleNotification(Notification notification, Object handback) throws RemoteException;
}
