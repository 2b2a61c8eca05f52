package com.obnefen.eas.security;

/**
 * Private credential that holds a user's password.
 */
public class EASPasswordCredential {
    /**
     * PortableCSILoader reads it only from a subject's private credentials.
     */
    String password;

    public EASPasswordCredential(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
