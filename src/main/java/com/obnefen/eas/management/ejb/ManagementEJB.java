/*
 * Session bean that serves the J2EE Management operations by forwarding each one to the MBean
 * server of the container's management service. setSessionContext must run before any business
 * method, because that is where mbeanServer is taken from the DefaultSessionContext; every
 * forwarding method reads it through getMBeanServer. invoke turns the JMX runtime wrapper
 * exceptions into the checked exceptions the remote interface declares. getListenerRegistry gives
 * clients a registration object built from the listener-registration bean's home handle.
 */
package com.obnefen.eas.management.ejb;

import com.obnefen.eas.ejb.mop.DefaultSessionContext;
import com.obnefen.eas.util.management.ListenerRegistrationImpl;
import com.obnefen.eas.util.management.ObnefenListenerRegistrationHome;

import java.rmi.RemoteException;
import java.util.Set;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.management.j2ee.ListenerRegistration;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Category;

public class ManagementEJB implements SessionBean {
    /**
     * This field is set in setSessionContext and stays null until then.
     */
    protected MBeanServer mbeanServer;
    protected SessionContext sessionContext;
    private static final Category log;
    static {
        log = Category.getInstance(ManagementEJB.class);
    }
    
    /** Creates a new instance of ManagementEJB */
    public ManagementEJB() {
    }
    
    public void ejbCreate() {
    }
    
    /** MBeanServer interface forwarded methods **/
    
    public Object getAttribute(ObjectName name, String string)
            throws MBeanException, AttributeNotFoundException,
            InstanceNotFoundException, ReflectionException, RemoteException {
        return getMBeanServer().getAttribute(name, string);
    }
    
    public AttributeList getAttributes(ObjectName name, String[] strings)
            throws InstanceNotFoundException, ReflectionException,
            RemoteException {
        return getMBeanServer().getAttributes(name, strings);
    }
    
    public String getDefaultDomain() throws RemoteException {
        return getMBeanServer().getDefaultDomain();
    }
    
    public Integer getMBeanCount() throws RemoteException {
        return getMBeanServer().getMBeanCount();
    }
    
    public MBeanInfo getMBeanInfo(ObjectName name)
            throws IntrospectionException, InstanceNotFoundException,
            ReflectionException, RemoteException {
        return getMBeanServer().getMBeanInfo(name);
    }
    
    public Object invoke(ObjectName name, String string, Object[] values,
            String[] strings) throws InstanceNotFoundException, MBeanException,
            ReflectionException, RemoteException {
        
        if (log.isDebugEnabled())
            log.debug("MEJB.invoke(): ObjectName=" + name + ", operationName="
                    + string);
        
        try {
            return getMBeanServer().invoke(name, string, values, strings);
        }
        catch (RuntimeErrorException e) {
            // A RuntimeErrorException wraps an Error thrown by the MBean; its stack trace is
            // printed, and the client gets only a RemoteException carrying the error's text, not
            // the Error itself.
            e.getTargetError().printStackTrace();
            throw new RemoteException("Error: " + e.getTargetError());
        }
        catch (RuntimeMBeanException e) {
            // A RuntimeMBeanException wraps a runtime exception thrown by the MBean; it is
            // rewrapped as the checked MBeanException that Management declares, with the original
            // exception as its target.
            MBeanException newEx = new MBeanException(e.getTargetException());
            try {
                // initCause throws IllegalStateException if a cause is already set; ignoring it
                // lets newEx be thrown in either case.
                newEx.initCause(e.getTargetException());
            }
            catch (IllegalStateException ignored) {
            }
            throw newEx;
        }
    }
    
    public boolean isRegistered(ObjectName name) throws RemoteException {
        return getMBeanServer().isRegistered(name);
    }
    
    public Set queryNames(ObjectName name, QueryExp exp) throws RemoteException {
        return getMBeanServer().queryNames(name, exp);
    }
    
    public void setAttribute(ObjectName name, Attribute attr)
            throws InstanceNotFoundException, AttributeNotFoundException,
            InvalidAttributeValueException, MBeanException,
            ReflectionException, RemoteException {
        getMBeanServer().setAttribute(name, attr);
    }
    
    public AttributeList setAttributes(ObjectName name, AttributeList attrList)
            throws InstanceNotFoundException, ReflectionException,
            RemoteException {
        return getMBeanServer().setAttributes(name, attrList);
    }
    
    /**
     * Returns a ListenerRegistrationImpl built from the home handle of the bean's
     * ObnefenListenerRegistration reference, so the result can be serialized to the client.
     */
    public ListenerRegistration getListenerRegistry() throws RemoteException {
        try {
            // The lookup goes through the bean's own environment reference, so the deployment
            // binding decides which home is found.
            Object proxy = (new InitialContext())
                    .lookup("java:comp/env/ejb/ObnefenListenerRegistration");
            ObnefenListenerRegistrationHome jmxHome = (ObnefenListenerRegistrationHome) PortableRemoteObject
                    .narrow(proxy, ObnefenListenerRegistrationHome.class);
            ListenerRegistrationImpl ret = new ListenerRegistrationImpl(jmxHome
                    .getHomeHandle());
            return ret;
        }
        catch (Exception e) {
            // Any failure in the lookup, narrow or handle step is reported as a RemoteException
            // that carries only the original exception's class name and message, not the exception
            // as its cause.
            throw new RemoteException(
                    "Failed to create ListerRegistration: <exception-type="
                            + e.getClass().getName() + ", exception-msg="
                            + e.getMessage() + ">");
        }
    }
    
    public void setSessionContext(SessionContext context) {
        this.sessionContext = context;
        // The cast requires the container's DefaultSessionContext; any other SessionContext
        // implementation raises ClassCastException here.
        this.mbeanServer = ((DefaultSessionContext) context)
                .getJ2EEManagementService().getMBeanServer();
    }
    
    public void ejbRemove() {
    }
    
    public void ejbActivate() {
    }
    
    public void ejbPassivate() {
    }
    
    /**
     * All forwarding methods call this package-private accessor; it returns whatever
     * setSessionContext stored, or null before that.
     */
    MBeanServer getMBeanServer() {
        return this.mbeanServer;
    }
}
