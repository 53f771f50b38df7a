/*
 * Stand-in for the ATL engine (org.eclipse.m2m.atl), which no registry serves: an EMF metamodel,
 * held as the package registered under its namespace.
 */
package org.eclipse.m2m.atl.core.emf;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.m2m.atl.core.IReferenceModel;

public class EMFReferenceModel extends EMFModel implements IReferenceModel {

    private EPackage metamodel;

    public EPackage getMetamodel() {
        return metamodel;
    }

    public void setMetamodel(EPackage metamodel) {
        this.metamodel = metamodel;
    }
}
