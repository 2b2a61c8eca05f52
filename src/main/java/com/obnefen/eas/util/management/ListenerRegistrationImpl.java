/*
 * Client-side JSR-77 listener registry that relays JMX listeners through a remote session bean.
 * Only the home handle is serialized; registration() creates the bean and exports one
 * NotificationForwarder on first use, and both are rebuilt after deserialization. Each add stores
 * {name, listener, handback} in the forwarder under a fresh UUID handle and registers the
 * forwarder with the bean under that handle, so a callback carrying the handle is mapped back to
 * the local listener and handback. Remove finds entries by name and listener identity and deletes
 * them from the bean and from the forwarder.
 */
package com.obnefen.eas.util.management;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.UUID;

import javax.ejb.CreateException;
import javax.ejb.HomeHandle;
import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.j2ee.ListenerRegistration;
import javax.rmi.PortableRemoteObject;

/**
 * ListenerRegistration handed to a remote client. It registers the client's listeners with the
 * ObnefenListenerRegistration bean, which calls back one NotificationForwarder exported for this
 * registry.
 */
public class ListenerRegistrationImpl implements ListenerRegistration, Serializable {
    /**
     * The only state that is serialized; the bean reference and the forwarder are made again from
     * it on the client.
     */
    HomeHandle homeHandle;

    /** Made on first use on the client side. */
    transient ObnefenListenerRegistration registration;

    /**
     * Assigned together with registration; it stays null until the first add, which
     * removeNotificationListener checks for.
     */
    transient NotificationForwarder forwarder;

    public ListenerRegistrationImpl(HomeHandle homeHandle) {
        this.homeHandle = homeHandle;
    }

    /**
     * Each registration gets its own handle, because the bean replaces an entry whose handle is
     * reused.
     */
    public void addNotificationListener(ObjectName name, NotificationListener listener,
            NotificationFilter filter, Object handback)
            throws InstanceNotFoundException, RemoteException {
        // A new handle per call, so adding the same listener twice makes two entries, and one
        // remove drops both.
        String handle = UUID.randomUUID().toString();
        // Must run before forwarder is used, because it is this call that creates the forwarder.
        ObnefenListenerRegistration bean = registration();
        // Stored before the remote add so that a notification arriving while the add is still in
        // flight already finds its entry.
        forwarder.registrations.put(handle, new Object[] {name, listener, handback});
        try {
            bean.addRemoteNotificationListener(name, forwarder, filter, handle);
        } catch (InstanceNotFoundException | RemoteException | RuntimeException e) {
            // Drops the local entry on failure so the forwarder keeps no handle that the bean
            // never accepted.
            forwarder.registrations.remove(handle);
            throw e;
        }
    }

    /**
     * Removes every registration of this listener on this name.
     */
    public void removeNotificationListener(ObjectName name, NotificationListener listener)
            throws InstanceNotFoundException, ListenerNotFoundException, RemoteException {
        boolean found = false;
        if (forwarder != null) {
            // A snapshot of the handles, because matching entries are removed while the loop runs.
            Object[] handles = forwarder.registrations.keySet().toArray();
            for (int i = 0; i < handles.length; i++) {
                Object[] entry = (Object[]) forwarder.registrations.get(handles[i]);
                // Names are compared with equals, listeners by identity.
                if (entry != null && name.equals(entry[0]) && listener == entry[1]) {
                    // The registration field is non-null here because forwarder is set only
                    // alongside it. If this remote call throws, the loop stops with earlier
                    // matches already removed.
                    registration.removeRemoteNotificationListener(name, forwarder,
                            (Serializable) handles[i]);
                    forwarder.registrations.remove(handles[i]);
                    found = true;
                }
            }
        }
        // Also thrown when nothing was ever added on this object, since forwarder is then null.
        if (!found)
            throw new ListenerNotFoundException("Listener not registered on " + name);
    }

    /**
     * Synchronized so that concurrent first uses create a single bean and a single forwarder.
     */
    synchronized ObnefenListenerRegistration registration() throws RemoteException {
        if (registration == null) {
            ObnefenListenerRegistrationHome home = (ObnefenListenerRegistrationHome)
                    PortableRemoteObject.narrow(homeHandle.getEJBHome(),
                            ObnefenListenerRegistrationHome.class);
            try {
                registration = home.create();
            } catch (CreateException e) {
                // Wraps CreateException so the public methods keep to their declared exceptions.
                throw new RemoteException("ObnefenListenerRegistration not created", e);
            }
            forwarder = new NotificationForwarder();
            // Exporting makes the forwarder callable over RMI; this has to happen before it is
            // passed to addRemoteNotificationListener.
            PortableRemoteObject.exportObject(forwarder);
        }
        return registration;
    }
}
