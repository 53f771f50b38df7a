/*
 * Stand-in for the ATL engine (org.eclipse.m2m.atl), which no registry serves: saves a model's
 * resource to a file URI with the options given, among them the ENCODING.
 */
package org.eclipse.m2m.atl.core.emf;

import java.io.IOException;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.m2m.atl.core.ATLCoreException;
import org.eclipse.m2m.atl.core.IExtractor;
import org.eclipse.m2m.atl.core.IModel;

public class EMFExtractor implements IExtractor {

    @Override
    public void extract(IModel sourceModel, Object target, Map<String, Object> options) throws ATLCoreException {
        Resource resource = ((EMFModel) sourceModel).getResource();
        if (resource == null) {
            throw new ATLCoreException("The model to extract to " + target + " was never filled");
        }
        resource.setURI(URI.createURI(target.toString()));
        try {
            resource.save(options);
        } catch (IOException e) {
            throw new ATLCoreException("Cannot save " + target + ": " + e.getMessage(), e);
        }
    }
}
