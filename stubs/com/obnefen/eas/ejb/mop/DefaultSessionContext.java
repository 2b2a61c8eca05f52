/*
 * Stand-in for the application server's session context: it hands the beans the server's
 * management service. The other SessionContext methods, which nothing here calls, throw
 * IllegalStateException.
 */
package com.obnefen.eas.ejb.mop;

import java.security.Identity;
import java.security.Principal;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.SessionContext;
import javax.ejb.TimerService;
import javax.transaction.UserTransaction;
import javax.xml.rpc.handler.MessageContext;

public class DefaultSessionContext implements SessionContext {
    J2EEManagementService service;

    public DefaultSessionContext(J2EEManagementService service) {
        this.service = service;
    }

    public J2EEManagementService getJ2EEManagementService() {
        return service;
    }

    /**
     * A container's SessionContext answers calls such as getCallerPrincipal and getEJBObject
     * inside a business method; here every such call throws, so only bean code that uses
     * getJ2EEManagementService alone runs.
     */
    static IllegalStateException unsupported() {
        return new IllegalStateException("not supported by the stand-in server");
    }

    public EJBLocalObject getEJBLocalObject() { throw unsupported(); }
    public EJBObject getEJBObject() { throw unsupported(); }
    public MessageContext getMessageContext() { throw unsupported(); }
    public <T> T getBusinessObject(Class<T> businessInterface) { throw unsupported(); }
    public Class getInvokedBusinessInterface() { throw unsupported(); }
    public boolean wasCancelCalled() { throw unsupported(); }
    public EJBHome getEJBHome() { throw unsupported(); }
    public EJBLocalHome getEJBLocalHome() { throw unsupported(); }
    public Properties getEnvironment() { throw unsupported(); }
    public Identity getCallerIdentity() { throw unsupported(); }
    public Principal getCallerPrincipal() { throw unsupported(); }
    public boolean isCallerInRole(Identity role) { throw unsupported(); }
    public boolean isCallerInRole(String roleName) { throw unsupported(); }
    public UserTransaction getUserTransaction() { throw unsupported(); }
    public void setRollbackOnly() { throw unsupported(); }
    public boolean getRollbackOnly() { throw unsupported(); }
    public TimerService getTimerService() { throw unsupported(); }
    public Object lookup(String name) { throw unsupported(); }
    public Map<String, Object> getContextData() { throw unsupported(); }
}
