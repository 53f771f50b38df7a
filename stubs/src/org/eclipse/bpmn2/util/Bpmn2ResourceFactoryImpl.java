/*
 * Stand-in for the Eclipse BPMN2 metamodel's resource factory (org.eclipse.bpmn2.util), which no
 * registry serves: registered for the .bpmn2 extension, it creates the DOM-based resources of
 * Bpmn2ResourceImpl.
 */
package org.eclipse.bpmn2.util;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;

public class Bpmn2ResourceFactoryImpl extends ResourceFactoryImpl {

    @Override
    public Resource createResource(URI uri) {
        return new Bpmn2ResourceImpl(uri);
    }
}
