/*
 * Client-side implementation of the J2EE Management interface whose invoke forwards a call to a
 * remote management bean. Each call builds a Subject from the stored user, realm and password and
 * runs the work through SecurityContext.doAs. The first call, or the first after a failure, starts
 * an ORB, looks the bean's home up in IIOP naming and creates the bean; the resulting reference is
 * cached in mEjb and shared by later calls. A failure clears the cache, and if a cached reference
 * was in use, the call is retried once with a fresh lookup.
 */
package com.obnefen.eas.management.ejb;

import com.obnefen.eas.security.DefaultEASPrincipal;
import com.obnefen.eas.security.EASPasswordCredential;
import com.obnefen.eas.security.SecurityContext;

import java.rmi.RemoteException;
import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.j2ee.ListenerRegistration;
import javax.management.j2ee.Management;
import javax.management.j2ee.ManagementHome;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.security.auth.Subject;

import org.omg.CORBA.ORB;

public class MEjbWrapper implements Management {
    /**
     * Looked up on the first invoke and cleared after any failure but an MBeanException, which the
     * operation itself throws, so the next call looks it up again.
     */
    Management mEjb;
    /**
     * The constructor sets these three values, and invoke reads them on every call to build a new
     * Subject.
     */
    String userName;
    String realmName;
    String password;
    public MEjbWrapper(String userName, String realmName, String password) {
        this.userName = userName;
        this.realmName = realmName;
        this.password = password;
    }
    public Object getAttribute(ObjectName name, String attribute) throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException, RemoteException {
        return null;
    }
    public AttributeList getAttributes(ObjectName name, String[] attributes) throws InstanceNotFoundException, ReflectionException, RemoteException {
        return null;
    }
    
    public String getDefaultDomain() throws RemoteException {
        return null;
    }
    
    public Integer getMBeanCount() throws RemoteException {
        return null;
    }
    
    public MBeanInfo getMBeanInfo(ObjectName name) throws IntrospectionException, InstanceNotFoundException, ReflectionException, RemoteException {
        return null;
    }
    
    public Object invoke(final ObjectName name, final String operationName, final Object[] params, final String[] signature) throws InstanceNotFoundException, MBeanException, ReflectionException, RemoteException 
    {
        // A one-element array lets the anonymous action pass its result back, because the value
        // that run returns is discarded here.
        final Object[] result = new Object[1];
        
        // A retry is made only if a bean reference existed before this call, because a failure may
        // then come from a stale reference. The retry runs with mEjb cleared, so its own retry is
        // false and at most one retry happens. An MBeanException comes from the operation, which
        // has run, so it is never retried.
        boolean retry = mEjb != null;
        // The Subject holds one DefaultEASPrincipal for the user and realm, and one
        // EASPasswordCredential as a private credential.
        Subject subject = new Subject();
        DefaultEASPrincipal princ = new DefaultEASPrincipal(userName, realmName);
        subject.getPrincipals().add(princ);
        subject.getPrivateCredentials().add(new EASPasswordCredential(password));
        
        try {
            SecurityContext.doAs(subject, new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    if (mEjb == null) {
                        Properties prop = new Properties();
                        // The standard PortableInterceptor property prefix registers
                        // PortableCSILoader as an ORB initializer; by that convention only the
                        // property name matters, not its value.
                        prop.setProperty(
                            "org.omg.PortableInterceptor.ORBInitializerClass.com.obnefen.eas.csi.PortableCSILoader",
                            "1");
                        // Hack to ensure all the classes in the ORB constructor, can be loaded ! 
                        ClassLoader cl = Thread.currentThread().getContextClassLoader();
                        // The finally block restores the caller's context class loader even if
                        // ORB.init throws.
                        Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
                        ORB orb;
                        try {
                            orb = ORB.init((String[])null, prop);
                        } finally {
                            Thread.currentThread().setContextClassLoader(cl);
                        }
                        
                        // Naming uses a CosNaming service on localhost port 2121 through the JDK
                        // CosNaming context factory, over the ORB that was just created.
                        String iiopUrl = "iiop://localhost:2121";
                        String contextFactory = "com.sun.jndi.cosnaming.CNCtxFactory";
                        Hashtable props = new Hashtable();
                        props.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
                        props.put(Context.PROVIDER_URL, iiopUrl);
                        props.put("java.naming.corba.orb", orb);
                        
                        Context ctx = new InitialContext(props);
                        
                        // The system property obnefen.mejb overrides the default JNDI name.
                        String mEjbName =  System.getProperty("obnefen.mejb", "ejb/mgmt/MEJB");
                        java.lang.Object mejbObject = ctx.lookup(mEjbName);
                        // The narrow is needed because an IIOP lookup returns a CORBA stub that a
                        // plain Java cast may not accept.
                        ManagementHome mejbHome = (ManagementHome)PortableRemoteObject.narrow( mejbObject, ManagementHome.class);
                        mEjb = mejbHome.create();
                    }
                    // Rebuilds the ObjectName from its string form, so the remote call gets a
                    // freshly constructed name object.
                    ObjectName nm = new ObjectName(name.toString());
                    result[0] = mEjb.invoke(nm, operationName, params, signature);
                    return null;
                }
            });
            return result[0];
        } catch (NamingException ex) {
            mEjb = null;
            if (retry) {
                return invoke(name, operationName, params, signature);
            } else {
                throw new InstanceNotFoundException(name + " not found: " + ex);
            }
        } catch (MBeanException ex) {
            throw ex;
        } catch (InstanceNotFoundException ex) {
            mEjb = null;
            if (retry) {
                return invoke(name, operationName, params, signature);
            } else {
                throw ex;
            }
        } catch (ReflectionException ex) {
            mEjb = null;
            if (retry) {
                return invoke(name, operationName, params, signature);
            } else {
                throw ex;
            } 
        } catch (RemoteException ex) {
            mEjb = null;
            if (retry) {
                return invoke(name, operationName, params, signature);
            } else {
                throw ex;
            } 
        } catch (Exception ex) {
            mEjb = null;
            if (retry) {
                return invoke(name, operationName, params, signature);
            } else {
                throw new RuntimeException("Unexpected exception ", ex);
            } 
        } 
    }
    
    public boolean isRegistered(ObjectName name) throws RemoteException {
        return false;
    }
    
    public Set queryNames(ObjectName name, QueryExp query) throws RemoteException {
        return null;
    }
    
    public void setAttribute(ObjectName name, Attribute attribute) throws InstanceNotFoundException, AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException, RemoteException {
    }
    
    public AttributeList setAttributes(ObjectName name, AttributeList attributes) throws InstanceNotFoundException, ReflectionException, RemoteException {
        return null;
    }
    
    public ListenerRegistration getListenerRegistry() throws RemoteException {
        return null;
    }
    
    public EJBHome getEJBHome() throws RemoteException {
        return null;
    }
    
    public Object getPrimaryKey() throws RemoteException {
        return null;
    }
    
    public void remove() throws RemoteException, RemoveException {
    }
    
    public Handle getHandle() throws RemoteException {
        return null;
    }
    
    public boolean isIdentical(EJBObject other) throws RemoteException {
        return false;
    }
    
    /**
     * Calls the shutdown operation with no arguments on the J2EEServer MBean named ctsserver in
     * domain ctsdomain; any failure propagates out of main.
     */
    public static void main(String[] args) throws Exception {
        Management mEjb = new MEjbWrapper("administrator", "default", "<password>");
        ObjectName domain = new ObjectName(
                "ctsdomain:j2eeType=J2EEServer,name=ctsserver");
               mEjb.invoke(domain, "shutdown", new Object[]{}, new String[]{});
    }
}
