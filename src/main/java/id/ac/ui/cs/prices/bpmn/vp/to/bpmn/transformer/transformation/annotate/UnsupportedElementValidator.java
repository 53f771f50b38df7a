/*
 * Scans the elements of the BPMN model namespace, asking ExtensionElements with the local name
 * "*", and records those whose local name is in the unsupported set. Results are keyed by id and
 * insertion-ordered.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation.annotate;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Lists BPMN elements of kinds outside the supported set, keyed by id and
 * mapped to their element kind.
 */
public final class UnsupportedElementValidator {
    private static final String BPMN = "http://www.omg.org/spec/BPMN/20100524/MODEL";
    private static final Set<String> UNSUPPORTED_FLOW_ELEMENTS = Set.of(
            "boundaryEvent",
            "implicitThrowEvent",
            "callActivity",
            "complexGateway",
            "adHocSubProcess",
            "transaction",
            "dataObject",
            "dataObjectReference",
            "dataStoreReference",
            "choreographyTask",
            "callChoreography",
            "subChoreography");

    public Map<String, String> unsupportedElements(Document document) {
        Map<String, String> unsupported = new LinkedHashMap<>();
        int unnamed = 0;
        for (Element element : ExtensionElements.elements(document.getDocumentElement(), BPMN, "*")) {
            String localName = element.getLocalName();
            if (!UNSUPPORTED_FLOW_ELEMENTS.contains(localName)) continue;
            String id = element.getAttribute("id");
            // The counter only advances for unsupported elements with a blank id, so the first
            // such element becomes "<unnamed-1>", the next "<unnamed-2>".
            String name = id == null || id.isBlank() ? "<unnamed-" + (++unnamed) + ">" : id;
            // A repeated id keeps the kind of its first occurrence.
            unsupported.putIfAbsent(name, localName);
        }
        return unsupported;
    }
}
