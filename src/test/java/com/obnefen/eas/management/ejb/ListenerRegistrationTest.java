/*
 * Tests the remote notification chain end to end and its server-side parts directly. The first
 * test starts the server in this JVM, looks up the management EJB over IIOP and adds a listener on
 * the MBeanServer delegate through the listener registry, then registers Timer MBeans to see which
 * notifications arrive. The second drives ObnefenListenerRegistrationEJB without any ORB, and the
 * third the failure count of NotificationListenerWrapper; both check its static lookup by handle.
 * All share the platform MBeanServer with the server.
 */
package com.obnefen.eas.management.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.obnefen.eas.ejb.mop.DefaultSessionContext;
import com.obnefen.eas.ejb.mop.J2EEManagementService;
import com.obnefen.eas.util.management.RemoteNotificationListener;

import java.lang.management.ManagementFactory;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.j2ee.ListenerRegistration;
import javax.management.timer.Timer;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.junit.Test;

public class ListenerRegistrationTest {
    /**
     * The server's management service uses this same platform MBeanServer, so MBeans registered
     * here raise the delegate notifications the remote listener receives.
     */
    static final MBeanServer SERVER_MBEANS = ManagementFactory.getPlatformMBeanServer();

    static ObjectName delegate() throws Exception {
        return new ObjectName("JMImplementation:type=MBeanServerDelegate");
    }

    /** Looks up the MEJB as a remote JSR-77 client does. */
    static ObnefenManagement lookupManagement() throws Exception {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.cosnaming.CNCtxFactory");
        // Port 2121 has to match the ORBInitialPort the server listens on.
        env.put(Context.PROVIDER_URL, "iiop://localhost:2121");
        Object home = new InitialContext(env).lookup("ejb/mgmt/MEJB");
        return ((ObnefenManagementHome) PortableRemoteObject.narrow(home,
                ObnefenManagementHome.class)).create();
    }

    @Test
    public void remoteListenerReceivesSystemContainerRegistrationsUntilRemoved() throws Exception {
        // Returns once the J2EEServer MBean is registered, or after about 10 seconds.
        Thread server = MEjbWrapperTest.startServer();
        ObjectName container = new ObjectName("test:type=J2EESystemContainer");
        ObjectName other = new ObjectName("test:type=Other");
        try {
            ListenerRegistration registry = lookupManagement().getListenerRegistry();
            BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();
            // Delivery happens on another thread, so pairs of notification and handback are queued
            // and the test waits on the queue.
            NotificationListener listener = (n, handback) -> received.add(new Object[] {n, handback});
            registry.addNotificationListener(delegate(), listener,
                    new J2EESystemContainerCreatedFilter(), "handback");
            // other is registered first and must be dropped by the filter, so the first queued
            // item has to be the container's registration; a 10-second timeout leaves first null
            // and fails the test.
            SERVER_MBEANS.registerMBean(new Timer(), other);
            SERVER_MBEANS.registerMBean(new Timer(), container);
            Object[] first = received.poll(10, TimeUnit.SECONDS);
            assertEquals(container, ((MBeanServerNotification) first[0]).getMBeanName());
            // The handback reaches the listener from the forwarder's stored entry on the client
            // side.
            assertEquals("handback", first[1]);

            registry.removeNotificationListener(delegate(), listener);
            SERVER_MBEANS.unregisterMBean(container);
            // Registering the container again would pass the filter, so an empty queue after one
            // second shows the removal took effect.
            SERVER_MBEANS.registerMBean(new Timer(), container);
            assertNull(received.poll(1, TimeUnit.SECONDS));
            try {
                // The second remove finds no entry and must throw.
                registry.removeNotificationListener(delegate(), listener);
                fail("no ListenerNotFoundException");
            } catch (ListenerNotFoundException expected) {
            }
        } finally {
            SERVER_MBEANS.unregisterMBean(container);
            SERVER_MBEANS.unregisterMBean(other);
            MEjbWrapperTest.shutdown(server);
        }
    }

    /**
     * Called directly rather than over RMI; failing makes every delivery throw as an unreachable
     * client would.
     */
    static class Client implements RemoteNotificationListener {
        int received;
        boolean failing;

        public void handleNotification(Notification notification, Object handback)
                throws RemoteException {
            if (failing)
                throw new RemoteException("client gone");
            received++;
        }
    }

    @Test
    public void forgetClientRemovesEveryListenerOfThatClientOnly() throws Exception {
        ObnefenListenerRegistrationEJB bean = new ObnefenListenerRegistrationEJB();
        bean.setSessionContext(new DefaultSessionContext(new J2EEManagementService(SERVER_MBEANS)));
        Client gone = new Client();
        Client kept = new Client();
        // Two listeners for gone under different handles and one for kept, all without a filter.
        bean.addRemoteNotificationListener(delegate(), gone, null, "gone-1");
        bean.addRemoteNotificationListener(delegate(), gone, null, "gone-2");
        bean.addRemoteNotificationListener(delegate(), kept, null, "kept");
        bean.forgetClient(gone);
        ObjectName timer = new ObjectName("test:type=Timer");
        // Registering and unregistering one MBean makes two delegate notifications, delivered
        // synchronously, so kept counts 2 and gone 0.
        SERVER_MBEANS.registerMBean(new Timer(), timer);
        SERVER_MBEANS.unregisterMBean(timer);
        assertEquals(0, gone.received);
        assertEquals(2, kept.received);
        // Checks that the wrapper is gone from the handle lookup, not only silenced.
        assertNull(NotificationListenerWrapper.lookup("gone-2"));
        // Removes kept so it no longer listens on the shared MBeanServer in later tests.
        bean.removeRemoteNotificationListener(delegate(), kept, "kept");
    }

    @Test
    public void clientIsForgottenOnThe51stFailureInARow() throws Exception {
        Client client = new Client();
        NotificationListenerWrapper wrapper =
                NotificationListenerWrapper.create(client, "failing", delegate());
        Notification notification = new Notification("test", delegate(), 1);
        client.failing = true;
        for (int i = 0; i < 50; i++)
            wrapper.handleNotification(notification, null);
        // One success between two runs of 50 failures shows the count is of failures in a row: the
        // wrapper is still found after the second run and dropped only on the 51st straight
        // failure.
        client.failing = false;
        wrapper.handleNotification(notification, null);
        client.failing = true;
        for (int i = 0; i < 50; i++)
            wrapper.handleNotification(notification, null);
        assertSame(wrapper, NotificationListenerWrapper.lookup("failing"));
        wrapper.handleNotification(notification, null);
        assertNull(NotificationListenerWrapper.lookup("failing"));
    }
}
