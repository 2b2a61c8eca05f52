/*
 * Checks J2EESystemContainerCreatedFilter on hand-made MBeanServer notifications: it must pass a
 * registration only when the MBean's name has type J2EESystemContainer, and reject both another
 * type and the unregistration of such a container.
 */
package com.obnefen.eas.management.ejb;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.management.MBeanServerNotification;
import javax.management.ObjectName;

import org.junit.Test;

public class J2EESystemContainerCreatedFilterTest {
    /**
     * Source and sequence number are the same in every case; only the notification type and the
     * MBean name vary.
     */
    static MBeanServerNotification notification(String type, String name) throws Exception {
        return new MBeanServerNotification(type, "delegate", 1, new ObjectName(name));
    }

    @Test
    public void passesOnlyRegistrationsOfSystemContainers() throws Exception {
        J2EESystemContainerCreatedFilter filter = new J2EESystemContainerCreatedFilter();
        assertTrue(filter.isNotificationEnabled(notification(
                MBeanServerNotification.REGISTRATION_NOTIFICATION, "d:type=J2EESystemContainer")));
        assertFalse(filter.isNotificationEnabled(notification(
                MBeanServerNotification.REGISTRATION_NOTIFICATION, "d:type=Other")));
        assertFalse(filter.isNotificationEnabled(notification(
                MBeanServerNotification.UNREGISTRATION_NOTIFICATION, "d:type=J2EESystemContainer")));
    }
}
