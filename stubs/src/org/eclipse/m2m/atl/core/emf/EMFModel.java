/*
 * Stand-in for the ATL engine (org.eclipse.m2m.atl), which no registry serves: an EMF model, held
 * as the resource it was loaded into or derived as.
 */
package org.eclipse.m2m.atl.core.emf;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.m2m.atl.core.IModel;

public class EMFModel implements IModel {

    private Resource resource;

    public Resource getResource() {
        return resource;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }
}
