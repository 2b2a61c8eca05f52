/*
 * Stand-in for the application server that hosts the management EJBs. It does the host's part and
 * no more: an ORB with a CosNaming service on localhost port 2121, the platform MBeanServer with a
 * J2EEServer MBean whose shutdown stops this server, ManagementEJB and
 * ObnefenListenerRegistrationEJB deployed behind RMI-IIOP homes as a container would, and a
 * sign-in stand-in that prints the CSIv2 GSSUP login of each request and checks no password.
 */
package com.obnefen.eas.ejb.mop;

import com.obnefen.eas.csi.PortableCSILoader;
import com.obnefen.eas.management.ejb.ManagementEJB;
import com.obnefen.eas.management.ejb.ObnefenListenerRegistrationEJB;
import com.obnefen.eas.management.ejb.ObnefenManagement;
import com.obnefen.eas.management.ejb.ObnefenManagementHome;
import com.obnefen.eas.util.management.ObnefenListenerRegistration;
import com.obnefen.eas.util.management.ObnefenListenerRegistrationHome;
import com.sun.corba.ee.impl.naming.cosnaming.TransientNameService;
import com.sun.corba.ee.org.omg.CSI.SASContextBodyHelper;
import com.sun.corba.ee.org.omg.GSSUP.InitialContextToken;
import com.sun.corba.ee.org.omg.GSSUP.InitialContextTokenHelper;
import com.sun.corba.ee.spi.presentation.rmi.PresentationManager;
import com.sun.corba.ee.spi.transport.Acceptor;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.rmi.Remote;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.ejb.EJBHome;
import javax.ejb.HomeHandle;
import javax.ejb.SessionBean;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.j2ee.ManagementHome;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.CORBA.Tie;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.IOP.Codec;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

public class StandInServer {
    public static final String NAMING_FACTORY = "org.glassfish.jndi.cosnaming.CNCtxFactory";

    public interface J2EEServerMBean {
        void shutdown();
    }

    J2EEManagementService service =
            new J2EEManagementService(ManagementFactory.getPlatformMBeanServer());
    CountDownLatch stopped = new CountDownLatch(1);
    POA rootPOA;

    /**
     * Serves until the J2EEServer MBean's shutdown runs.
     */
    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        props.setProperty("org.omg.CORBA.ORBInitialPort", "2121");
        props.setProperty("com.sun.corba.ee.POA.ORBPersistentServerPort", "2121");
        props.setProperty("org.omg.PortableInterceptor.ORBInitializerClass."
                + SignIn.class.getName(), "");
        ORB orb = ORB.init((String[]) null, props);
        new StandInServer().serve(orb);
        // The reply to the shutdown call is written after the call returns, and ORB.shutdown does
        // not wait for it; this pause lets the client receive it before the connection closes.
        Thread.sleep(500);
        orb.shutdown(true);
        // The ORB leaves its listening socket open; it is closed here so that a server can start
        // again in this JVM.
        for (Acceptor acceptor : ((com.sun.corba.ee.spi.orb.ORB) orb).getCorbaTransportManager()
                .getAcceptors())
            acceptor.close();
        orb.destroy();
        System.out.println("Stand-in server stopped");
    }

    void serve(ORB orb) throws Exception {
        new TransientNameService((com.sun.corba.ee.spi.orb.ORB) orb);
        rootPOA = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        rootPOA.the_POAManager().activate();
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, NAMING_FACTORY);
        env.put("java.naming.corba.orb", orb);
        Context ctx = new InitialContext(env);
        ctx.createSubcontext("ejb");
        ctx.createSubcontext("ejb/mgmt");
        ctx.bind("ejb/mgmt/MEJB", deploy(ManagementEJB.class, ObnefenManagement.class,
                ObnefenManagementHome.class, ManagementHome.class));
        // ManagementEJB finds this home through new InitialContext(), so this naming service is
        // made the JNDI default of this process.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, NAMING_FACTORY);
        System.setProperty(Context.PROVIDER_URL, "iiop://localhost:2121");
        ctx.createSubcontext("java:comp");
        ctx.createSubcontext("java:comp/env");
        ctx.createSubcontext("java:comp/env/ejb");
        ctx.bind("java:comp/env/ejb/ObnefenListenerRegistration",
                deploy(ObnefenListenerRegistrationEJB.class, ObnefenListenerRegistration.class,
                        ObnefenListenerRegistrationHome.class));

        MBeanServer mbeanServer = service.getMBeanServer();
        ObjectName serverName = new ObjectName("ctsdomain:j2eeType=J2EEServer,name=ctsserver");
        mbeanServer.registerMBean(new StandardMBean((J2EEServerMBean) stopped::countDown,
                J2EEServerMBean.class), serverName);
        System.out.println("Stand-in server ready on iiop://localhost:2121");
        stopped.await();
        System.out.println("Stand-in server shutting down");
        mbeanServer.unregisterMBean(serverName);
    }

    /**
     * Exports a home whose create() makes a new bean, gives it a session context, calls its
     * ejbCreate and hands out an EJB object that forwards each call to it.
     */
    Object deploy(Class beanClass, Class remote, Class... homes) throws Exception {
        Object[] home = new Object[1];
        home[0] = export((proxy, method, args) -> {
            // Every home method except getHomeHandle, remove and getEJBMetaData included, creates
            // a new bean here. An EJB container's home handles those methods itself.
            if (method.getName().equals("getHomeHandle"))
                return new StandInHomeHandle((EJBHome) home[0]);
            SessionBean bean = (SessionBean) beanClass.getDeclaredConstructor().newInstance();
            bean.setSessionContext(new DefaultSessionContext(service));
            beanClass.getMethod("ejbCreate").invoke(bean);
            // Every call is forwarded to the bean by name, EJBObject's own remove and getHandle
            // included. A container answers those itself rather than passing them to the bean.
            return export((p, m, a) -> call(bean, m, a), remote);
        }, homes);
        return home[0];
    }

    /**
     * Exports a proxy of the first interface over RMI-IIOP, answering to the repository ids of all
     * the interfaces, and returns its stub.
     */
    Object export(InvocationHandler handler, Class... interfaces) throws Exception {
        PresentationManager manager = com.sun.corba.ee.spi.orb.ORB.getPresentationManager();
        StandInServant servant = new StandInServant();
        servant.tie = manager.getDynamicStubFactoryFactory().getTie(interfaces[0]);
        servant.tie.setTarget((Remote) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {interfaces[0]}, handler));
        for (int i = 0; i < interfaces.length; i++)
            servant.ids.addAll(Arrays.asList(manager.getClassData(interfaces[i]).getTypeIds()));
        return PortableRemoteObject.narrow(rootPOA.servant_to_reference(servant), interfaces[0]);
    }

    /**
     * Serves a reflective tie under more repository ids than the tie's own, since the tie cannot
     * serve two interfaces that both declare create().
     */
    static class StandInServant extends Servant implements InvokeHandler {
        Tie tie;
        Set<String> ids = new LinkedHashSet<>();

        public String[] _all_interfaces(POA poa, byte[] objectId) {
            return ids.toArray(new String[0]);
        }

        public OutputStream _invoke(String method, InputStream input, ResponseHandler handler) {
            return tie._invoke(method, input, handler);
        }
    }

    /**
     * Calls the bean's method of that name, letting the bean's own exceptions out unchanged.
     */
    static Object call(Object bean, Method method, Object[] args) throws Throwable {
        try {
            return bean.getClass().getMethod(method.getName(), method.getParameterTypes())
                    .invoke(bean, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * Stand-in for the server's home handle: carries the home's reference to the client.
     */
    public static class StandInHomeHandle implements HomeHandle {
        EJBHome home;

        StandInHomeHandle(EJBHome home) {
            this.home = home;
        }

        public EJBHome getEJBHome() {
            return home;
        }
    }

    /**
     * Sign-in stand-in: prints the user@realm of the CSIv2 GSSUP login that a request carries and
     * lets the call through. It checks no password.
     */
    public static class SignIn extends LocalObject
            implements ORBInitializer, ServerRequestInterceptor {
        Codec codec;

        public void pre_init(ORBInitInfo info) {
            try {
                codec = info.codec_factory().create_codec(
                        new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2));
                info.add_server_request_interceptor(this);
            } catch (Exception e) {
                throw new INITIALIZE(e.toString());
            }
        }

        public void receive_request_service_contexts(ServerRequestInfo ri) {
            byte[] data;
            try {
                data = ri.get_request_service_context(
                        PortableCSILoader.SECURITY_ATTRIBUTE_SERVICE).context_data;
            } catch (BAD_PARAM noLogin) {
                return;
            }
            try {
                byte[] token = SASContextBodyHelper.extract(codec.decode_value(data,
                        SASContextBodyHelper.type())).establish_msg().client_authentication_token;
                // Skips the GSS-API framing: tag, DER length, then the mechanism OID.
                int at = 2 + ((token[1] & 0x80) != 0 ? token[1] & 0x7f : 0);
                at += 2 + token[at + 1];
                InitialContextToken login = InitialContextTokenHelper.extract(codec.decode_value(
                        Arrays.copyOfRange(token, at, token.length),
                        InitialContextTokenHelper.type()));
                System.out.println("Login " + new String(login.username, StandardCharsets.UTF_8)
                        + "@" + new String(login.target_name, StandardCharsets.UTF_8) + " calls "
                        + ri.operation());
            } catch (Exception e) {
                System.out.println("Unreadable login on " + ri.operation() + ": " + e);
            }
        }

        public void post_init(ORBInitInfo info) {
        }

        public void receive_request(ServerRequestInfo ri) {
        }

        public void send_reply(ServerRequestInfo ri) {
        }

        public void send_exception(ServerRequestInfo ri) {
        }

        public void send_other(ServerRequestInfo ri) {
        }

        public String name() {
            return "SignIn";
        }

        public void destroy() {
        }
    }
}
