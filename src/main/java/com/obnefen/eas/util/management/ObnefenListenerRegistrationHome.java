/*
 * EJB home from which ListenerRegistrationImpl creates its ObnefenListenerRegistration bean on
 * first use.
 */
package com.obnefen.eas.util.management;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ObnefenListenerRegistrationHome extends EJBHome {
    /**
     * Creates the ObnefenListenerRegistration remote object.
     */
    ObnefenListenerRegistration create() throws CreateException, RemoteException;
}
