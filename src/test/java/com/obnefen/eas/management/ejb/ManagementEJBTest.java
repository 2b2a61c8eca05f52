/*
 * Checks ManagementEJB against the platform MBeanServer it fronts. One test calls it over IIOP
 * through the server in this JVM and compares each answer with the same call made directly on the
 * MBeanServer, including writes to the Memory MBean's Verbose attribute. The other calls the bean
 * directly and checks how exceptions from an MBean operation are translated. Failing and its
 * static runs counter are also used by MEjbWrapperTest.
 */
package com.obnefen.eas.management.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obnefen.eas.ejb.mop.DefaultSessionContext;
import com.obnefen.eas.ejb.mop.J2EEManagementService;

import java.rmi.RemoteException;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

public class ManagementEJBTest {
    static final MBeanServer SERVER_MBEANS = ListenerRegistrationTest.SERVER_MBEANS;

    @Test
    public void managementViewOverIiopAnswersAsTheMBeanServer() throws Exception {
        Thread server = MEjbWrapperTest.startServer();
        ObjectName runtime = new ObjectName("java.lang:type=Runtime");
        ObjectName memory = new ObjectName("java.lang:type=Memory");
        try {
            ObnefenManagement management = ListenerRegistrationTest.lookupManagement();
            // Matches java.lang MBeans whose type starts with Mem, such as Memory and the memory
            // pools.
            ObjectName pattern = new ObjectName("java.lang:type=Mem*,*");
            assertEquals(SERVER_MBEANS.queryNames(pattern, null), management.queryNames(pattern, null));
            assertEquals(SERVER_MBEANS.getAttribute(runtime, "Name"), management.getAttribute(runtime, "Name"));
            String[] names = {"Name", "VmName"};
            assertEquals(SERVER_MBEANS.getAttributes(runtime, names).asList(),
                    management.getAttributes(runtime, names).asList());
            management.setAttribute(memory, new Attribute("Verbose", true));
            // Written through the bean and read directly, which proves the write reached the
            // MBeanServer; it is set back to false below.
            assertEquals(true, SERVER_MBEANS.getAttribute(memory, "Verbose"));
            AttributeList quiet = new AttributeList();
            quiet.add(new Attribute("Verbose", false));
            // setAttributes returns the attributes actually set, so full success returns the same
            // list.
            assertEquals(quiet.asList(), management.setAttributes(memory, quiet).asList());
            assertEquals(false, SERVER_MBEANS.getAttribute(memory, "Verbose"));
            assertEquals(SERVER_MBEANS.getMBeanInfo(runtime), management.getMBeanInfo(runtime));
            // Holds only while nothing else registers or unregisters MBeans in between.
            assertEquals(SERVER_MBEANS.getMBeanCount(), management.getMBeanCount());
            assertEquals(SERVER_MBEANS.getDefaultDomain(), management.getDefaultDomain());
            assertTrue(management.isRegistered(runtime));
            try {
                // The unknown attribute must arrive as AttributeNotFoundException itself over
                // IIOP.
                management.getAttribute(runtime, "Unknown");
                fail("no AttributeNotFoundException");
            } catch (AttributeNotFoundException expected) {
            }
        } finally {
            MEjbWrapperTest.shutdown(server);
        }
    }

    /**
     * Named as the class plus MBean, so registerMBean accepts Failing as a standard MBean.
     */
    public interface FailingMBean {
        void throwRuntimeException();

        void throwError();
    }

    public static class Failing implements FailingMBean {
        /**
         * One shared instance so the cause can be checked by identity.
         */
        static final IllegalStateException CAUSE = new IllegalStateException("broken");
        /**
         * Static so it counts calls across instances; MEjbWrapperTest reads it before and after a
         * call.
         */
        static int runs;

        public void throwRuntimeException() {
            runs++;
            throw CAUSE;
        }

        public void throwError() {
            throw new AssertionError("crashed");
        }
    }

    @Test
    public void invokeTranslatesWhatTheOperationThrows() throws Exception {
        ManagementEJB bean = new ManagementEJB();
        bean.setSessionContext(new DefaultSessionContext(new J2EEManagementService(SERVER_MBEANS)));
        ObjectName failing = new ObjectName("test:type=Failing");
        SERVER_MBEANS.registerMBean(new Failing(), failing);
        try {
            bean.invoke(failing, "throwRuntimeException", new Object[0], new String[0]);
            fail("no MBeanException");
        } catch (MBeanException expected) {
            // The MBeanServer reports a runtime exception from an operation as
            // RuntimeMBeanException; the bean must hand it out as MBeanException with the original
            // exception as cause.
            assertSame(Failing.CAUSE, expected.getCause());
        }
        try {
            bean.invoke(failing, "throwError", new Object[0], new String[0]);
            fail("no RemoteException");
        } catch (RemoteException expected) {
            // An Error becomes RemoteException with the message "Error: " followed by the error's
            // toString.
            assertEquals("Error: java.lang.AssertionError: crashed", expected.getMessage());
        } finally {
            SERVER_MBEANS.unregisterMBean(failing);
        }
    }
}
