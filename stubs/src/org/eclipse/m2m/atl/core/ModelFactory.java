/*
 * Stand-in for the ATL engine (org.eclipse.m2m.atl), which no registry serves: creates the models
 * of one modelling technology.
 */
package org.eclipse.m2m.atl.core;

public abstract class ModelFactory {

    public abstract IReferenceModel newReferenceModel() throws ATLCoreException;

    public abstract IModel newModel(IReferenceModel referenceModel) throws ATLCoreException;
}
