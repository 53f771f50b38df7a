/*
 * Stand-in for the Eclipse BPMN2 metamodel (org.eclipse.bpmn2), which no registry serves. It holds
 * only what AtlDerivation calls: an EMF package registered under the BPMN model namespace, so that
 * the ATL stand-in can inject the BPMN metamodel by that namespace. The package declares no
 * classes: the stand-ins keep BPMN models as DOM documents (see Bpmn2ResourceImpl).
 */
package org.eclipse.bpmn2;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

public final class Bpmn2Package extends EPackageImpl {

    public static final String eNS_URI = "http://www.omg.org/spec/BPMN/20100524/MODEL";

    /** Created and registered under {@link #eNS_URI} the first time the class is used. */
    public static final Bpmn2Package eINSTANCE = new Bpmn2Package();

    private Bpmn2Package() {
        setName("bpmn2");
        setNsPrefix("bpmn2");
        setNsURI(eNS_URI);
        EPackage.Registry.INSTANCE.put(eNS_URI, this);
    }
}
