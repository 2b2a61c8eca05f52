/*
 * Tests MEjbWrapper, built from a user, realm and password, against the server run in this JVM.
 * startServer and shutdown are shared with the other test classes: the server's main runs in a
 * thread and ends once the J2EEServer MBean's shutdown is invoked. The tests cover main shutting
 * the server down with a login the server prints, InstanceNotFoundException for an unknown MBean
 * and for an unreachable server, and a call after a restart that is made again while a failed
 * operation is not.
 */
package com.obnefen.eas.management.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obnefen.eas.ejb.mop.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ObjectName;

import org.junit.Test;

public class MEjbWrapperTest {
    static final String SERVER = "ctsdomain:j2eeType=J2EEServer,name=ctsserver";

    /** Runs the stand-in server's main in a thread and waits until it serves. */
    static Thread startServer() throws Exception {
        Thread server = new Thread(() -> {
            try {
                StandInServer.main(new String[0]);
            } catch (Exception e) {
                // A failing server main is only printed; the test then fails later when waiting
                // for it or calling it.
                e.printStackTrace();
            }
        });
        server.start();
        // Polls at most 200 times at 50 ms, about 10 seconds, and returns even if the MBean never
        // appeared.
        for (int i = 0; i < 200 && !ManagementFactory.getPlatformMBeanServer()
                .isRegistered(new ObjectName(SERVER)); i++)
            Thread.sleep(50);
        return server;
    }

    static void shutdown(Thread server) throws Exception {
        invoke(new MEjbWrapper("administrator", "default", "pw"), SERVER, "shutdown");
        // Waits up to 20 seconds; the server's main pauses 500 ms after shutdown before closing
        // its ORB.
        server.join(20000);
        assertFalse("server still running", server.isAlive());
    }

    static Object invoke(MEjbWrapper mEjb, String name, String operation) throws Exception {
        return mEjb.invoke(new ObjectName(name), operation, new Object[0], new String[0]);
    }

    @Test
    public void mainShutsTheServerDownWithTheLogin() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Thread server = startServer();
        // Redirected with autoflush so everything printed while main runs, including the server
        // interceptor's login line, is in printed when it is read.
        System.setOut(new PrintStream(printed, true));
        try {
            MEjbWrapper.main(new String[0]);
            server.join(20000);
        } finally {
            System.setOut(out);
        }
        assertFalse("server still running", server.isAlive());
        // The server's interceptor prints user@realm from the GSSUP token that PortableCSILoader
        // attached, so this shows the login crossed the wire.
        assertTrue(printed.toString(), printed.toString().contains("Login administrator@default calls invoke"));
        assertTrue(printed.toString(), printed.toString().contains("Stand-in server shutting down"));
    }

    @Test
    public void unknownMBeanAndMissingServerEndInInstanceNotFound() throws Exception {
        Thread server = startServer();
        try {
            invoke(new MEjbWrapper("administrator", "default", "pw"), "d:type=Missing", "run");
            fail("no InstanceNotFoundException");
        } catch (InstanceNotFoundException expected) {
        } finally {
            shutdown(server);
        }
        // Short TCP connect timeouts for the call to a server that is already stopped; the
        // property is cleared afterwards.
        System.setProperty("com.sun.corba.ee.transport.ORBTCPConnectTimeouts", "10:50:10");
        try {
            invoke(new MEjbWrapper("administrator", "default", "pw"), SERVER, "shutdown");
            fail("no InstanceNotFoundException");
        } catch (InstanceNotFoundException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(" not found: "));
        } finally {
            System.clearProperty("com.sun.corba.ee.transport.ORBTCPConnectTimeouts");
        }
    }

    @Test
    public void invokeRetriesOnceAfterTheServerRestartedButNotAFailedOperation() throws Exception {
        MEjbWrapper mEjb = new MEjbWrapper("administrator", "default", "pw");
        Thread server = startServer();
        // A first successful call to this server instance, before it is stopped.
        invoke(mEjb, "java.lang:type=Memory", "gc");
        ObjectName failing = new ObjectName("test:type=FailingOnce");
        ManagementEJBTest.SERVER_MBEANS.registerMBean(new ManagementEJBTest.Failing(), failing);
        int runs = ManagementEJBTest.Failing.runs;
        try {
            invoke(mEjb, failing.toString(), "throwRuntimeException");
            fail("no MBeanException");
        } catch (MBeanException expected) {
            // Exactly one more run shows the failing operation was not repeated.
            assertEquals(runs + 1, ManagementEJBTest.Failing.runs);
        } finally {
            ManagementEJBTest.SERVER_MBEANS.unregisterMBean(failing);
            shutdown(server);
        }
        server = startServer();
        try {
            // The same wrapper, last connected to the stopped server, must succeed against the new
            // one.
            invoke(mEjb, "java.lang:type=Memory", "gc");
        } finally {
            shutdown(server);
        }
    }
}
