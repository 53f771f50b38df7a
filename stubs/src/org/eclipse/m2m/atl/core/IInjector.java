/*
 * Stand-in for the ATL engine (org.eclipse.m2m.atl), which no registry serves: fills a model from a
 * source.
 */
package org.eclipse.m2m.atl.core;

public interface IInjector {

    /** Fills {@code targetModel} from {@code source}: a metamodel namespace or a model file URI. */
    void inject(IModel targetModel, Object source) throws ATLCoreException;
}
