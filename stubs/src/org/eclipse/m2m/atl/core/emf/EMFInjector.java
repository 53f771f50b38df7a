/*
 * Stand-in for the ATL engine (org.eclipse.m2m.atl), which no registry serves: injects a metamodel
 * from the EMF package registry by its namespace, and a model by loading its file URI through the
 * resource factory registered for its extension.
 */
package org.eclipse.m2m.atl.core.emf;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.m2m.atl.core.ATLCoreException;
import org.eclipse.m2m.atl.core.IInjector;
import org.eclipse.m2m.atl.core.IModel;

public class EMFInjector implements IInjector {

    @Override
    public void inject(IModel targetModel, Object source) throws ATLCoreException {
        if (targetModel instanceof EMFReferenceModel referenceModel) {
            EPackage metamodel = EPackage.Registry.INSTANCE.getEPackage(source.toString());
            if (metamodel == null) {
                throw new ATLCoreException("No metamodel is registered under " + source);
            }
            referenceModel.setMetamodel(metamodel);
            return;
        }
        try {
            ((EMFModel) targetModel).setResource(
                    new ResourceSetImpl().getResource(URI.createURI(source.toString()), true));
        } catch (RuntimeException e) {
            throw new ATLCoreException("Cannot load " + source + ": " + e.getMessage(), e);
        }
    }
}
