/*
 * Stand-in for the JDK's CosNaming context factory, which left the JDK after Java 8. It hands on to
 * the served ORB's own factory.
 */
package com.sun.jndi.cosnaming;

public class CNCtxFactory extends org.glassfish.jndi.cosnaming.CNCtxFactory {
}
