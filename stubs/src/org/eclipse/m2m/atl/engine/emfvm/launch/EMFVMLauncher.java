/*
 * Stand-in for the ATL engine's EMF virtual machine launcher (org.eclipse.m2m.atl), which no
 * registry serves, nor the ATL compiler. It takes the models, libraries and modules as
 * AtlDerivation hands them over, learns each module's name from its compiled placeholder
 * (<asm name="..."/>) and applies the rules of the modules FilterElements and RewireFlows, written
 * out in DerivationModules, to the DOM document of the IN model; the result becomes the OUT model.
 * The libraries add no rule of their own, and a module it is not handed applies nothing.
 */
package org.eclipse.m2m.atl.engine.emfvm.launch;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.bpmn2.util.Bpmn2ResourceImpl;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.m2m.atl.core.IModel;
import org.eclipse.m2m.atl.core.emf.EMFModel;
import org.xml.sax.SAXException;

public class EMFVMLauncher {

    private static final String FILTER_ELEMENTS = "FilterElements";
    private static final String REWIRE_FLOWS = "RewireFlows";

    private final Map<String, IModel> models = new HashMap<>();

    public void initialize(Map<String, Object> options) {
        models.clear();
    }

    public void addInModel(IModel model, String name, String referenceModelName) {
        models.put(name, model);
    }

    public void addOutModel(IModel model, String name, String referenceModelName) {
        models.put(name, model);
    }

    /** The libraries only hold helpers for the modules' rules, so nothing of them is kept. */
    public void addLibrary(String name, Object library) {
    }

    /** Reads a compiled module and returns its name, which is all the stand-in needs of it. */
    public Object loadModule(InputStream asm) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            String name = factory.newDocumentBuilder().parse(asm).getDocumentElement().getAttribute("name");
            if (name.isEmpty()) {
                throw new IllegalArgumentException("The compiled module names no module");
            }
            return name;
        } catch (SAXException | IOException | ParserConfigurationException e) {
            throw new IllegalArgumentException("Not a compiled ATL module: " + e.getMessage(), e);
        }
    }

    /**
     * Runs the modules, each a stream of a compiled module or a module that loadModule returned,
     * from the IN model into the OUT model; IN is left unchanged.
     */
    public Object launch(String mode, IProgressMonitor monitor, Map<String, Object> options, Object... modules) {
        Set<String> names = new HashSet<>();
        for (Object module : modules) {
            names.add((String) (module instanceof InputStream asm ? loadModule(asm) : module));
        }
        Bpmn2ResourceImpl in = (Bpmn2ResourceImpl) ((EMFModel) models.get("IN")).getResource();
        DerivationModules derivation = new DerivationModules(in.getDocument());
        if (names.contains(REWIRE_FLOWS)) {
            derivation.addRewiredFlows();
        }
        if (names.contains(FILTER_ELEMENTS)) {
            derivation.filterElements();
        }
        if (names.contains(REWIRE_FLOWS)) {
            derivation.dropBypassedGateways();
        }
        Bpmn2ResourceImpl out = new Bpmn2ResourceImpl(null);
        out.setDocument(derivation.out());
        ((EMFModel) models.get("OUT")).setResource(out);
        return null;
    }
}
