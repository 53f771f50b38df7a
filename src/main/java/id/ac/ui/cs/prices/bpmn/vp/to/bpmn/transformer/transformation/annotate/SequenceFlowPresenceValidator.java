/*
 * Collects, in mapping order and without repeats, the ids of mapped elements that carry a
 * non-blank presence condition and resolve to a sequenceFlow in the document. Mappings with a null
 * id or a blank presence, and ids not found in the document, are skipped.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation.annotate;

import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featurebpmnvp.ElementMapping;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featurebpmnvp.FeatureMapping;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Finds mapped sequence flows that carry a presence condition. */
public final class SequenceFlowPresenceValidator {
    public Set<String> mappedSequenceFlows(Document document, List<FeatureMapping> mappings) {
        Map<String, Element> modelById = ExtensionElements.indexModelElements(document);
        Set<String> flows = new LinkedHashSet<>();
        for (FeatureMapping mapping : mappings) {
            for (ElementMapping element : mapping.mappings()) {
                if (element.id() == null || element.presence() == null || element.presence().isBlank()) continue;
                Element target = modelById.get(element.id());
                if (target != null && "sequenceFlow".equals(target.getLocalName())) flows.add(element.id());
            }
        }
        return flows;
    }
}
