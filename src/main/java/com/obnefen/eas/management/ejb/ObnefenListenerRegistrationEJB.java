/*
 * Session bean through which clients register and remove remote notification listeners on MBeans
 * of the container's MBean server. Each registration goes through a NotificationListenerWrapper
 * recorded under the client's handle. Removal looks that wrapper up by the same handle, so the
 * handle given to add must be given again to remove. setSessionContext also passes the MBean
 * server to NotificationListenerWrapper for use by forget.
 */
package com.obnefen.eas.management.ejb;

import com.obnefen.eas.ejb.mop.DefaultSessionContext;
import com.obnefen.eas.util.management.RemoteNotificationListener;

import java.io.Serializable;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanServer;
import javax.management.NotificationFilter;
import javax.management.ObjectName;

import org.apache.log4j.Category;

/**
 * Session bean that registers remote notification listeners on the MBean server
 */

public class ObnefenListenerRegistrationEJB implements SessionBean {
    /** logging **/
    private static final Category log;

    protected MBeanServer mbeanServer;

    protected SessionContext sessionContext;

    static {
        log = Category.getInstance(ObnefenListenerRegistrationEJB.class);
    }

    public void ejbCreate() {
    }

    public void setSessionContext(SessionContext context) {
        this.sessionContext = context;
        this.mbeanServer = ((DefaultSessionContext) context)
                .getJ2EEManagementService().getMBeanServer();
        // Only the first non-null server passed here is kept by the wrapper class, and later calls
        // have no effect.
        NotificationListenerWrapper.setMBeanServer(mbeanServer);
    }

    public void ejbRemove() {
    }

    public void ejbActivate() {
    }

    public void ejbPassivate() {
    }

    MBeanServer getMBeanServer() {
        return this.mbeanServer;
    }

    public void addRemoteNotificationListener(ObjectName objectName,
            RemoteNotificationListener rnl, NotificationFilter filter,
            Serializable handle) throws InstanceNotFoundException {

        if (log.isDebugEnabled())
            log
                    .debug("ObnefenListenerRegistrationEJB.addRemoteNotificationListener on "
                            + objectName);
        try {
            // The handle goes to the wrapper and also serves as the JMX handback; the wrapper
            // ignores the handback and sends its own stored handle.
            mbeanServer.addNotificationListener(objectName, NotificationListenerWrapper.create(rnl,
                    handle, objectName), filter, handle);
        } catch (InstanceNotFoundException e) {
            // create recorded the wrapper under its handle; an unknown name must not keep it.
            NotificationListenerWrapper.remove(handle);
            throw e;
        }
    }

    // Remove the receiver
    public void removeRemoteNotificationListener(ObjectName objectName,
            RemoteNotificationListener rnl, Serializable handle)
            throws InstanceNotFoundException, ListenerNotFoundException {
        if (log.isDebugEnabled())
            log.debug("Remoing RemoteNotificationListener");
        // lookup gives null for an unknown handle, and the map entry is removed only after the
        // server removal succeeds, so a ListenerNotFoundException leaves the entry in place.
        mbeanServer.removeNotificationListener(objectName, NotificationListenerWrapper.lookup(handle));
        NotificationListenerWrapper.remove(handle);

        if (log.isDebugEnabled())
            log.debug("Did remove RemoteNotificationListener");
    }

    public void forgetClient(RemoteNotificationListener nl) {
        if (log.isDebugEnabled())
            log.debug("forgetClient remoteNotificationListener=" + nl);
        // Removes every registration of this listener, whatever handles or MBeans it was
        // registered with.
        NotificationListenerWrapper.forget(nl);
    }
}
