/*
 * Writes feature-mapping decisions onto BPMN elements. merge folds every mapping into one Update
 * per element id. annotate then resolves each id in the document, clears that element's old
 * presence, connector and accepts tags, and lets the Update append new ones. Ids not found are
 * collected and returned in merge order, not treated as errors. The bpmnvp namespace is declared
 * once, and only if some tag was written.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation.annotate;

import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featurebpmnvp.Connector;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featurebpmnvp.ElementMapping;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featurebpmnvp.FeatureMapping;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the core execution-plan tags directly into BPMN extension elements:
 * {@code bpmnvp:presence}, {@code bpmnvp:connector}, and
 * {@code bpmnvp:accepts}. Existing {@code bpmnvp:rule} tags are removed and
 * none are created.
 */
public final class VariabilityAnnotator {
    public List<String> annotate(Document document, List<FeatureMapping> mappings) {
        // Rule tags are dropped everywhere; the other tags only on the elements being updated.
        ExtensionElements.removeTags(document.getDocumentElement(), "rule");
        Map<String, Update> updates = merge(mappings);
        Map<String, Element> modelById = ExtensionElements.indexModelElements(document);
        List<String> unknownIds = new ArrayList<>();
        boolean tagged = false;
        for (Map.Entry<String, Update> entry : updates.entrySet()) {
            Element element = modelById.get(entry.getKey());
            if (element == null) {
                unknownIds.add(entry.getKey());
                continue;
            }
            // Clearing happens even when the Update writes nothing, so an id whose mappings hold
            // only blank or null values loses its previous tags.
            ExtensionElements.removeTags(element, "presence");
            ExtensionElements.removeTags(element, "connector");
            ExtensionElements.removeTags(element, "accepts");
            // The compound OR keeps tagged true once any element has received a tag.
            tagged |= entry.getValue().writeTo(document, element);
        }
        if (tagged) ExtensionElements.declareBpmnvpNamespace(document);
        return unknownIds;
    }

    /**
     * Each field is overwritten separately by later mappings. Example: mapping 1 gives presence
     * "A" and connector C1, and mapping 2 gives a blank presence and connector C2; the result is
     * presence "A" with connector C2. A blank presence, a null connector or null accepts never
     * clears an earlier value.
     */
    private static Map<String, Update> merge(List<FeatureMapping> mappings) {
        Map<String, Update> updates = new LinkedHashMap<>();
        for (FeatureMapping mapping : mappings) {
            for (ElementMapping element : mapping.mappings()) {
                if (isBlank(element.id())) continue;
                Update update = updates.computeIfAbsent(element.id(), ignored -> new Update());
                if (!isBlank(element.presence())) update.presence = element.presence();
                if (element.connector() != null) update.connector = element.connector();
                if (element.accepts() != null) update.accepts = element.accepts();
            }
        }
        return updates;
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    private static final class Update {
        private String presence;
        private Connector connector;
        private List<String> accepts;

        boolean writeTo(Document document, Element element) {
            boolean tagged = false;
            if (presence != null) {
                ExtensionElements.appendTag(document, element, "presence").setTextContent(presence);
                tagged = true;
            }
            if (connector != null) {
                Element tag = ExtensionElements.appendTag(document, element, "connector");
                // A null option or target is written as an empty attribute, so the tag always has
                // both attributes.
                tag.setAttribute("option", nullToEmpty(connector.option()));
                tag.setAttribute("target", nullToEmpty(connector.target()));
                tagged = true;
            }
            if (accepts != null) {
                // One accepts tag is written per non-null option. An empty list writes nothing and
                // leaves tagged false.
                for (String option : accepts) {
                    if (option == null) continue;
                    ExtensionElements.appendTag(document, element, "accepts").setTextContent(option);
                    tagged = true;
                }
            }
            return tagged;
        }

        private static String nullToEmpty(String value) {
            return value == null ? "" : value;
        }

    }
}
