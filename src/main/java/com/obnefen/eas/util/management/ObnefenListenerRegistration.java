/*
 * Remote operations of the bean behind ListenerRegistrationImpl: add and remove take the client's
 * RemoteNotificationListener with a serializable handle, and forgetClient drops a client entirely.
 */
package com.obnefen.eas.util.management;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.NotificationFilter;
import javax.management.ObjectName;

/**
 * Remote interface of ObnefenListenerRegistrationEJB.
 */
public interface ObnefenListenerRegistration extends EJBObject {
    void addRemoteNotificationListener(ObjectName objectName, RemoteNotificationListener rnl,
            NotificationFilter filter, Serializable handle)
            throws InstanceNotFoundException, RemoteException;

    void removeRemoteNotificationListener(ObjectName objectName, RemoteNotificationListener rnl,
            Serializable handle)
            throws InstanceNotFoundException, ListenerNotFoundException, RemoteException;

    /**
     * ListenerRegistrationTest expects this to remove every listener added with this client under
     * any handle and to leave other clients' listeners in place.
     */
    void forgetClient(RemoteNotificationListener nl) throws RemoteException;
}
