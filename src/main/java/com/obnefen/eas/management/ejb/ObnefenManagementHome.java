/*
 * Home interface whose create returns an ObnefenManagement remote object, or fails with
 * CreateException or RemoteException.
 */
package com.obnefen.eas.management.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ObnefenManagementHome extends EJBHome
{
	/**
	 * Creates the ObnefenManagement remote object.
	 */
	public ObnefenManagement create() throws CreateException, RemoteException;
}
