/*
 * Reports pool-level problems in a BPMN collaboration document, using feature mappings or fragment
 * membership lists as input. Each public check first indexes the model elements by id. The
 * connector and fragment checks also map each process id to the participant that owns it. An
 * element's pool is then found by walking up to its enclosing process and translating that process
 * id into the participant id. Connector targets come from effectiveConnectorTargets, where a later
 * mapping for the same id replaces an earlier one. Results are insertion-ordered, so reports
 * follow mapping or fragment order, and no check changes the documents.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation.annotate;

import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featurebpmnvp.ElementMapping;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featurebpmnvp.FeatureMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Checks collaboration structure: mapped participants, processes and message
 * flows, connectors that cross pools or flow containers, fragments spanning
 * several pools, and message-flow targets lost in the output.
 */
public final class PoolValidator {
    private static final String BPMN = "http://www.omg.org/spec/BPMN/20100524/MODEL";
    /**
     * mappedStructure reports a mapped id only when it resolves to an element with one of these
     * local names.
     */
    private static final Set<String> STRUCTURE =
            Set.of("collaboration", "participant", "process", "messageFlow");
    /**
     * flowContainer returns the nearest ancestor in the BPMN namespace whose local name is one of
     * these.
     */
    private static final Set<String> FLOW_CONTAINERS =
            Set.of("process", "subProcess", "adHocSubProcess", "transaction");

    /**
     * Returns mapped id to element kind. Null ids and ids not in the model are skipped, and
     * putIfAbsent records a repeated id once, with the kind found first.
     */
    public Map<String, String> mappedStructure(Document document, List<FeatureMapping> mappings) {
        Map<String, Element> modelById = ExtensionElements.indexModelElements(document);
        Map<String, String> structure = new LinkedHashMap<>();
        for (FeatureMapping mapping : mappings) {
            for (ElementMapping element : mapping.mappings()) {
                Element target = element.id() == null ? null : modelById.get(element.id());
                if (target != null && STRUCTURE.contains(target.getLocalName())) {
                    structure.putIfAbsent(element.id(), target.getLocalName());
                }
            }
        }
        return structure;
    }

    public Map<String, String> crossPoolConnectors(Document document, List<FeatureMapping> mappings) {
        Map<String, Element> modelById = ExtensionElements.indexModelElements(document);
        Map<String, String> poolByProcess = poolByProcess(document);
        Map<String, String> crossing = new LinkedHashMap<>();
        effectiveConnectorTargets(mappings).forEach((sourceId, targetId) -> {
            // A connector with no target has nothing to compare. Ids that do not resolve are
            // skipped too, so only pairs whose both ends exist are reported.
            if (targetId == null) return;
            Element source = modelById.get(sourceId);
            Element target = modelById.get(targetId);
            if (source == null || target == null) return;
            // Example: a source in process P1 owned by participant PoolA and a target in P2 owned
            // by PoolB give "PoolA" and "PoolB", so the pair is recorded.
            if (!pool(source, poolByProcess).equals(pool(target, poolByProcess)))
                crossing.put(sourceId, targetId);
        });
        return crossing;
    }

    /**
     * Only pairs that share a pool are considered, so a pair is never reported by both this method
     * and crossPoolConnectors.
     */
    public Map<String, String> crossContainerConnectors(Document document, List<FeatureMapping> mappings) {
        Map<String, Element> modelById = ExtensionElements.indexModelElements(document);
        Map<String, String> poolByProcess = poolByProcess(document);
        Map<String, String> crossing = new LinkedHashMap<>();
        effectiveConnectorTargets(mappings).forEach((sourceId, targetId) -> {
            if (targetId == null) return;
            Element source = modelById.get(sourceId);
            Element target = modelById.get(targetId);
            if (source == null || target == null) return;
            if (!pool(source, poolByProcess).equals(pool(target, poolByProcess))) return;
            // Example: a source inside subProcess S within process P and a target placed directly
            // in P give containers S and P, so the pair is recorded. If either end has no
            // container ancestor, nothing is reported.
            Element sourceContainer = flowContainer(source);
            Element targetContainer = flowContainer(target);
            if (sourceContainer != null && targetContainer != null && sourceContainer != targetContainer)
                crossing.put(sourceId, targetId);
        });
        return crossing;
    }

    /**
     * Blank ids are skipped. An entry without a connector leaves an earlier entry for the same id
     * untouched, so the last mapping that carries a connector decides the target.
     */
    private static Map<String, String> effectiveConnectorTargets(List<FeatureMapping> mappings) {
        Map<String, String> targetBySource = new LinkedHashMap<>();
        for (FeatureMapping mapping : mappings) {
            for (ElementMapping element : mapping.mappings()) {
                if (element.id() != null && !element.id().isBlank() && element.connector() != null)
                    targetBySource.put(element.id(), element.connector().target());
            }
        }
        return targetBySource;
    }

    /** Returns the fragments whose members lie in more than one pool, with those pools. */
    public Map<String, List<String>> fragmentsSpanningPools(
            Document document, Map<String, List<String>> membersByFragment) {
        Map<String, Element> modelById = ExtensionElements.indexModelElements(document);
        Map<String, String> poolByProcess = poolByProcess(document);
        Map<String, List<String>> spanning = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> fragment : membersByFragment.entrySet()) {
            // The linked set keeps each pool once, in first-seen order. Member ids missing from
            // the model add nothing.
            Set<String> pools = new LinkedHashSet<>();
            for (String member : fragment.getValue()) {
                Element element = modelById.get(member);
                if (element != null) {
                    pools.add(pool(element, poolByProcess));
                }
            }
            // A fragment whose resolvable members all sit in one pool, or which has no resolvable
            // members, is left out.
            if (pools.size() > 1) spanning.put(fragment.getKey(), List.copyOf(pools));
        }
        return spanning;
    }

    /**
     * Order follows the message flows of the source document. Targets missing from the output are
     * never reported, because outputById yields null for them.
     */
    public List<String> lostMessageTargets(Document source, Document output) {
        Set<String> outputTargets = messageFlowTargets(output);
        Map<String, Element> outputById = ExtensionElements.indexModelElements(output);
        List<String> lost = new ArrayList<>();
        for (String target : messageFlowTargets(source)) {
            Element kept = outputById.get(target);
            // Participants are skipped; a target counts as lost when it is kept
            // in the output but no message flow there points at it any more.
            if (kept != null && !"participant".equals(kept.getLocalName())
                    && !outputTargets.contains(target)) {
                lost.add(target);
            }
        }
        return lost;
    }

    private static Set<String> messageFlowTargets(Document document) {
        Set<String> targets = new LinkedHashSet<>();
        for (Element flow : ExtensionElements.elements(document.getDocumentElement(), BPMN, "messageFlow")) {
            targets.add(flow.getAttribute("targetRef"));
        }
        return targets;
    }

    /**
     * Maps each processRef to a participant id. When several participants reference the same
     * process, the first in document order wins.
     */
    private static Map<String, String> poolByProcess(Document document) {
        Map<String, String> pools = new HashMap<>();
        for (Element participant : ExtensionElements.elements(document.getDocumentElement(), BPMN, "participant")) {
            if (participant.hasAttribute("processRef")) {
                pools.putIfAbsent(participant.getAttribute("processRef"), participant.getAttribute("id"));
            }
        }
        return pools;
    }

    private static String pool(Element element, Map<String, String> poolByProcess) {
        // The walk starts at the element itself, so a process element resolves to its own pool. It
        // ends once it reaches a node that is not an Element, such as the document node.
        for (Node node = element; node instanceof Element current; node = node.getParentNode()) {
            if (BPMN.equals(current.getNamespaceURI()) && "process".equals(current.getLocalName())) {
                String process = current.getAttribute("id");
                // A process with no owning participant falls back to its own id, so two unowned
                // processes still count as different pools.
                return poolByProcess.getOrDefault(process, process);
            }
        }
        // An element outside any process uses its own id as its pool. For a participant this
        // equals the value poolByProcess gives its process, so a participant and the nodes of its
        // process compare as one pool.
        return element.getAttribute("id");
    }

    private static Element flowContainer(Element element) {
        // The search starts at the parent, so a subProcess is placed in the container that
        // encloses it, not in itself.
        for (var node = element.getParentNode(); node instanceof Element current; node = node.getParentNode()) {
            if (BPMN.equals(current.getNamespaceURI()) && FLOW_CONTAINERS.contains(current.getLocalName()))
                return current;
        }
        return null;
    }
}
