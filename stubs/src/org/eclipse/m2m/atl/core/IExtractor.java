/*
 * Stand-in for the ATL engine (org.eclipse.m2m.atl), which no registry serves: writes a model out
 * to a target.
 */
package org.eclipse.m2m.atl.core;

import java.util.Map;

public interface IExtractor {

    /** Writes {@code sourceModel} to {@code target}, a file URI, with the given save options. */
    void extract(IModel sourceModel, Object target, Map<String, Object> options) throws ATLCoreException;
}
