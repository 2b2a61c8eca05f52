/*
 * Remote interface of the management bean; it restates queryNames from Management and adds nothing
 * more.
 */
package com.obnefen.eas.management.ejb;

import java.rmi.RemoteException;
import java.util.Set;

import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.j2ee.Management;

public interface ObnefenManagement extends Management {

    Set queryNames(ObjectName name, QueryExp query) throws RemoteException;
}
