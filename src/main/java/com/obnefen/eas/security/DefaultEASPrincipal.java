package com.obnefen.eas.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * Principal named by the user, keeping the realm the user logs in to beside it.
 */
public class DefaultEASPrincipal implements Principal, Serializable {
    /**
     * May be null; PortableCSILoader then sends an empty realm.
     */
    String userName;
    String realmName;

    /**
     * Neither argument is checked for null.
     */
    public DefaultEASPrincipal(String userName, String realmName) {
        this.userName = userName;
        this.realmName = realmName;
    }

    public String getName() {
        return userName;
    }

    public String getRealmName() {
        return realmName;
    }
}
