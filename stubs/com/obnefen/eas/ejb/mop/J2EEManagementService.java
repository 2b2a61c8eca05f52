/*
 * Stand-in for the application server's management service: it only holds the server's
 * MBeanServer.
 */
package com.obnefen.eas.ejb.mop;

import javax.management.MBeanServer;

public class J2EEManagementService {
    MBeanServer mbeanServer;

    public J2EEManagementService(MBeanServer mbeanServer) {
        this.mbeanServer = mbeanServer;
    }

    public MBeanServer getMBeanServer() {
        return mbeanServer;
    }
}
