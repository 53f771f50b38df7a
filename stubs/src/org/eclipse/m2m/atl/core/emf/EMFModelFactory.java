/*
 * Stand-in for the ATL engine (org.eclipse.m2m.atl), which no registry serves: creates empty EMF
 * models and metamodels for the injector to fill.
 */
package org.eclipse.m2m.atl.core.emf;

import org.eclipse.m2m.atl.core.IModel;
import org.eclipse.m2m.atl.core.IReferenceModel;
import org.eclipse.m2m.atl.core.ModelFactory;

public class EMFModelFactory extends ModelFactory {

    @Override
    public IReferenceModel newReferenceModel() {
        return new EMFReferenceModel();
    }

    @Override
    public IModel newModel(IReferenceModel referenceModel) {
        return new EMFModel();
    }
}
