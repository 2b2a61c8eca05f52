package com.obnefen.eas.security;

import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

/**
 * Holds the subject that the calling thread acts as.
 */
public class SecurityContext {
    /**
     * Per thread, so a subject set by doAs is seen only by calls made on that same thread.
     */
    static final ThreadLocal currentSubject = new ThreadLocal();

    /**
     * Runs the action as the given subject and restores the previous one afterwards. The action's
     * own exceptions are let out unwrapped.
     */
    public static Object doAs(Subject subject, PrivilegedExceptionAction action) throws Exception {
        Object previous = currentSubject.get();
        currentSubject.set(subject);
        try {
            return action.run();
        } finally {
            // The previous subject is restored rather than cleared, so nested doAs calls unwind
            // correctly, even on exceptions.
            currentSubject.set(previous);
        }
    }

    /**
     * Returns null when the thread runs as no subject.
     */
    public static Subject getCurrentSubject() {
        return (Subject) currentSubject.get();
    }
}
