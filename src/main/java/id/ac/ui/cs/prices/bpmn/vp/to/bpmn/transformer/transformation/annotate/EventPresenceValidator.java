/*
 * Reports start and end events that a feature mapping would remove. First it gathers each mapped
 * id's non-blank presence across all features. It then keeps the ids that resolve in the document
 * to a startEvent or endEvent whose presence is "exclude" or "skip", mapping each to its local
 * name.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation.annotate;

import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featurebpmnvp.ElementMapping;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featurebpmnvp.FeatureMapping;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class EventPresenceValidator {

    private static final Set<String> START_AND_END = Set.of("startEvent", "endEvent");

    public Map<String, String> removedStartAndEndEvents(Document document, List<FeatureMapping> mappings) {
        Map<String, String> eventPresence = new LinkedHashMap<>();
        for (FeatureMapping mapping : mappings) {
            for (ElementMapping element : mapping.mappings()) {
                if (element.id() != null && element.presence() != null && !element.presence().isBlank()) {
                    // put lets a later feature override an earlier one. For example, "exclude"
                    // followed by "include" for the same event leaves "include", so that event is
                    // not reported.
                    eventPresence.put(element.id(), element.presence());
                }
            }
        }

        Map<String, Element> elements = ExtensionElements.indexModelElements(document);
        Map<String, String> invalid = new LinkedHashMap<>();
        // Entries are visited in first-insertion order of the ids, which sets the order of the
        // result.
        eventPresence.forEach((id, presence) -> {
            Element element = elements.get(id);
            if (element != null && START_AND_END.contains(element.getLocalName())
                    && ("exclude".equals(presence) || "skip".equals(presence))) {
                invalid.put(id, element.getLocalName());
            }
        });
        return invalid;
    }
}
