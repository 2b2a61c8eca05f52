/*
 * Accepts only MBean registration notifications whose MBean name has the key property type equal
 * to J2EESystemContainer, and rejects every other notification.
 */
package com.obnefen.eas.management.ejb;

import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.NotificationFilter;

public class J2EESystemContainerCreatedFilter implements NotificationFilter {
    public boolean isNotificationEnabled(Notification notification) {
        
        if ("JMX.mbean.registered".equals(notification.getType())) {
            // The cast relies on notifications of this type coming from the MBean server delegate,
            // which sends them as MBeanServerNotification.
            MBeanServerNotification mbNot = (MBeanServerNotification)notification;
            String type = mbNot.getMBeanName().getKeyProperty("type");
            if (type != null && type.equals("J2EESystemContainer")) {
                return true;
            }
        }
        return false;
    }
}
