/*
 * Stand-in for the ATL engine (org.eclipse.m2m.atl), which no registry serves: the exception its
 * injectors, extractors and model factories throw.
 */
package org.eclipse.m2m.atl.core;

public class ATLCoreException extends Exception {

    public ATLCoreException(String message) {
        super(message);
    }

    public ATLCoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
