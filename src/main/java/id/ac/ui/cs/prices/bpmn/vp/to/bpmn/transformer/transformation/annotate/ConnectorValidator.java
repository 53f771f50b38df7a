/*
 * Checks bpmnvp connector annotations and reports problems keyed by element id, working from
 * feature mappings or from an annotated BPMN document compared with its generated output. The
 * syntax and non-flow-node checks read only the mapping data, with the annotated document used for
 * lookup. The unused and unresolved checks walk every connector tag in the annotated document and
 * compare its source with an OutputFlowIndex built once from the output. A connector flow is
 * recognised in the output by the id prefix "SF_CONN_<source>_". A target counts as removed when
 * its presence tag, an enclosing subprocess's tag, or a referenced processFragment group's tag is
 * "exclude" or "skip".
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation.annotate;

import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featurebpmnvp.ElementMapping;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featurebpmnvp.FeatureMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class ConnectorValidator {

    /**
     * Only these gateway kinds are checked by bypassedGateway; complexGateway is a flow node but
     * is not in this set.
     */
    private static final Set<String> GATEWAYS = Set.of(
            "exclusiveGateway", "parallelGateway", "inclusiveGateway", "eventBasedGateway");
    private static final Set<String> FLOW_NODES = Set.of(
            "startEvent", "endEvent", "intermediateCatchEvent", "intermediateThrowEvent", "boundaryEvent",
            "implicitThrowEvent", "exclusiveGateway", "parallelGateway", "inclusiveGateway", "eventBasedGateway",
            "complexGateway", "task", "userTask", "serviceTask", "scriptTask", "businessRuleTask", "manualTask",
            "sendTask", "receiveTask", "subProcess", "callActivity", "adHocSubProcess", "transaction",
            "choreographyTask", "callChoreography", "subChoreography");
    private static final Set<String> FLOW_CONTAINERS = Set.of(
            "process", "subProcess", "adHocSubProcess", "transaction");
    private static final Set<String> SUBPROCESSES = Set.of(
            "subProcess", "adHocSubProcess", "transaction");
    private static final Set<String> POOL_STRUCTURE = Set.of(
            "collaboration", "participant", "process", "messageFlow");
    /**
     * Presence values treated as removal: "skip" counts here, while the element's own check in
     * isExcludedOrInRemovedSubProcess uses only EXCLUDED.
     */
    private static final Set<String> REMOVED = Set.of("exclude", "skip");
    private static final Set<String> EXCLUDED = Set.of("exclude");

    /**
     * The LinkedHashSet drops identical messages and keeps first-seen order, and the result is an
     * immutable copy. A null or empty option, target or accepts value never produces a message,
     * because hasInvalidTokenChars returns false for it.
     */
    public List<String> invalidConnectorSyntax(List<FeatureMapping> mappings) {
        Set<String> diagnostics = new LinkedHashSet<>();
        for (FeatureMapping mapping : mappings) {
            for (ElementMapping element : mapping.mappings()) {
                // Null or blank ids are reported as "<unknown>", so problems on several id-less
                // elements can merge into one message when their text matches.
                String id = element.id() == null || element.id().isBlank() ? "<unknown>" : element.id();
                if (element.connector() != null) {
                    if (hasInvalidTokenChars(element.connector().option())) {
                        diagnostics.add(id + ": connector option \"" + element.connector().option()
                                + "\" must contain only ASCII letters, digits, '.', '_', or '-'");
                    }

                    if (hasInvalidTokenChars(element.connector().target())) {
                        diagnostics.add(id + ": connector target \"" + element.connector().target()
                                + "\" must contain only ASCII letters, digits, '.', '_', or '-'");
                    }
                }

                if (element.accepts() != null) {
                    for (String option : element.accepts()) {
                        if (hasInvalidTokenChars(option)) {
                            diagnostics.add(id + ": accepts option \"" + option
                                    + "\" must contain only ASCII letters, digits, '.', '_', or '-'");
                        }
                    }
                }
            }
        }

        return List.copyOf(diagnostics);
    }

    /**
     * Returns id to local name for mapped connectors whose element is neither a flow node nor pool
     * structure; for example, a connector mapped onto a "lane" yields id -> "lane". Ids not found
     * in the document are skipped, and putIfAbsent keeps the first entry when several features map
     * the same id.
     */
    public Map<String, String> nonFlowNodeConnectors(Document document, List<FeatureMapping> mappings) {
        Map<String, Element> elements = ExtensionElements.indexModelElements(document);
        Map<String, String> nonFlowNodes = new LinkedHashMap<>();
        for (FeatureMapping mapping : mappings) {
            for (ElementMapping element : mapping.mappings()) {
                if (element.id() == null || element.connector() == null) {
                    continue;
                }

                Element source = elements.get(element.id());
                if (source == null || POOL_STRUCTURE.contains(source.getLocalName())
                        || FLOW_NODES.contains(source.getLocalName())) {
                    continue;
                }

                nonFlowNodes.putIfAbsent(element.id(), source.getLocalName());
            }
        }

        return nonFlowNodes;
    }

    public Map<String, String> unusedConnectors(Document annotated, Document output) {
        OutputFlowIndex flows = OutputFlowIndex.scan(output);
        Map<String, Element> elements = ExtensionElements.indexModelElements(annotated);
        Map<String, List<Element>> outgoingFlows = indexOutgoingFlows(annotated);
        Map<String, String> invalid = new LinkedHashMap<>();
        for (Element connector : ExtensionElements.elements(
                annotated.getDocumentElement(), "http://bpmn-vp/bpmn/extensions", "connector")) {
            // The connector tag sits in extensionElements under its model element, so the
            // grandparent is the source; the cast relies on that nesting.
            Element source = (Element) connector.getParentNode().getParentNode();
            String id = source.getAttribute("id");
            // If the source survives in the output, it is invalid when it has outgoing flows but
            // none was built from a connector. If the source was dropped, it is invalid only when
            // it is a bypassed gateway whose flows still lead to a kept target.
            boolean invalidConnector = flows.outputIds.contains(id)
                    ? flows.sourcesWithFlow.contains(id) && !flows.sourcesWithConnectorFlow.contains(id)
                    : bypassedGateway(source, elements, outgoingFlows, flows.outputIds);
            if (invalidConnector) {
                // The reported value is the connector's raw target attribute, which is empty if
                // the attribute is absent.
                invalid.putIfAbsent(id, connector.getAttribute("target"));
            }
        }

        return invalid;
    }

    /**
     * A connector is unresolved when its source is kept in the output but has no outgoing sequence
     * flow there at all. The map value is a human-readable reason from diagnoseUnresolved.
     */
    public Map<String, String> unresolvedConnectors(Document annotated, Document output) {
        OutputFlowIndex flows = OutputFlowIndex.scan(output);
        Map<String, Element> elements = ExtensionElements.indexModelElements(annotated);
        Map<String, String> unresolved = new LinkedHashMap<>();
        for (Element connector : ExtensionElements.elements(
                annotated.getDocumentElement(), "http://bpmn-vp/bpmn/extensions", "connector")) {
            Element source = (Element) connector.getParentNode().getParentNode();
            String id = source.getAttribute("id");
            if (flows.outputIds.contains(id) && !flows.sourcesWithFlow.contains(id)
                    && !flows.sourcesWithConnectorFlow.contains(id)) {
                unresolved.putIfAbsent(id, diagnoseUnresolved(source, connector, elements));
            }
        }

        return unresolved;
    }

    /**
     * Returns the first failing check, so the order sets which reason is shown. For example, an
     * excluded target that also lacks the option is reported as excluded. When every check passes,
     * the fallback message blames the missing successor.
     */
    private static String diagnoseUnresolved(Element source, Element connector, Map<String, Element> elements) {
        if (!FLOW_NODES.contains(source.getLocalName())) {
            return "source \"" + source.getAttribute("id") + "\" is not a flow node";
        }

        String option = connector.getAttribute("option");
        String targetId = connector.getAttribute("target");
        if (option.isEmpty() || targetId.isEmpty()) {
            return "connector is missing option or target";
        }

        Element target = elements.get(targetId);
        if (target == null) {
            return "target \"" + targetId + "\" not found";
        }

        if (!FLOW_NODES.contains(target.getLocalName())) {
            return "target \"" + targetId + "\" is not a flow node";
        }
        // Containers are compared by identity; two elements with no enclosing container both yield
        // null and count as the same.
        if (flowContainer(source) != flowContainer(target)) {
            return "target \"" + targetId + "\" is in a different process or subprocess";
        }
        if (isExcludedOrInRemovedSubProcess(target, elements)) {
            return "target \"" + targetId + "\" was excluded";
        }
        if (!tagTexts(target, "accepts").contains(option)) {
            return "target \"" + targetId + "\" does not accept option \"" + option + "\"";
        }
        // Exclusion and removed subprocesses were handled above, so a true result here means a
        // "skip" on the target itself or on one of its processFragment groups.
        if (isRemoved(target, elements, REMOVED)) {
            return "target \"" + targetId + "\" was skipped with no reachable successor";
        }

        return "target \"" + targetId + "\" has no kept successor";
    }

    /**
     * Returns true only for a non-empty value with a character outside A-Z, a-z, 0-9, '.', '_' and
     * '-'. For example, "opt a" fails on the space, while "opt-a.1" passes.
     */
    private static boolean hasInvalidTokenChars(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }

        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean valid = (c >= 'A' && c <= 'Z')
                    || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || c == '.'
                    || c == '_'
                    || c == '-';
            if (!valid) {
                return true;
            }
        }

        return false;
    }

    // The element itself counts only when excluded; enclosing subprocesses count when excluded or skipped.
    private static boolean isExcludedOrInRemovedSubProcess(Element element, Map<String, Element> elements) {
        // Walks from the element up through its ancestors, and only subprocess-kind ancestors are
        // inspected.
        for (Node node = element; node instanceof Element current; node = node.getParentNode()) {
            if (current != element && !SUBPROCESSES.contains(current.getLocalName())) {
                continue;
            }

            Set<String> presences = current == element ? EXCLUDED : REMOVED;
            if (tagTexts(current, "presence").stream().anyMatch(presences::contains)) {
                return true;
            }

            // processFragment tags hold group ids, and a group's presence tag applies to every
            // member that lists it.
            for (String groupId : tagTexts(current, "processFragment")) {
                Element group = elements.get(groupId);
                if (group != null && tagTexts(group, "presence").stream().anyMatch(presences::contains)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Finds the nearest enclosing BPMN process, subProcess, adHocSubProcess or transaction,
     * starting at the parent, so a subprocess is never its own container. Returns null at the
     * document root.
     */
    private static Element flowContainer(Element element) {
        for (Node node = element.getParentNode(); node instanceof Element current; node = node.getParentNode()) {
            if (ExtensionElements.BPMN_NS.equals(current.getNamespaceURI())
                    && FLOW_CONTAINERS.contains(current.getLocalName())) {
                return current;
            }
        }

        return null;
    }

    private static boolean bypassedGateway(
            Element source,
            Map<String, Element> elements,
            Map<String, List<Element>> outgoingFlows,
            Set<String> outputIds) {
        // Non-gateways, gateways that were themselves removed, and gateways whose process is
        // absent from the output are never counted as bypassed.
        if (!GATEWAYS.contains(source.getLocalName())
                || isRemoved(source, elements, REMOVED)
                || !outputIds.contains(processId(source))) {
            return false;
        }

        // The flows come from the annotated document. Each flow gets a fresh visited set, so one
        // path's dead ends do not block another.
        for (Element flow : outgoingFlows.getOrDefault(source.getAttribute("id"), List.of())) {
            Element target = elements.get(flow.getAttribute("targetRef"));
            if (hasValidDerivedTarget(target, elements, outgoingFlows, new HashSet<>())) {
                return true;
            }
        }

        return false;
    }

    // Follows removed targets through their outgoing flows and connector until a kept element is reached.
    private static boolean hasValidDerivedTarget(
            Element target,
            Map<String, Element> elements,
            Map<String, List<Element>> outgoingFlows,
            Set<String> visited) {
        // An excluded target, or one inside a removed subprocess, is a dead end; any other target
        // that is not removed is a kept successor.
        if (target == null || isExcludedOrInRemovedSubProcess(target, elements)) {
            return false;
        }

        if (!isRemoved(target, elements, REMOVED)) {
            return true;
        }

        String targetId = target.getAttribute("id");
        // The visited set stops cycles of removed elements. For example, with A skipped flowing to
        // B skipped flowing back to A, the second visit to A returns false.
        if (!visited.add(targetId)) {
            return false;
        }

        for (Element flow : outgoingFlows.getOrDefault(targetId, List.of())) {
            Element next = elements.get(flow.getAttribute("targetRef"));
            if (hasValidDerivedTarget(next, elements, outgoingFlows, visited)) {
                return true;
            }
        }

        // Only after all sequence flows fail is the removed element's own connector followed.
        Element directNext = directConnectorTarget(target, elements);
        return directNext != null && hasValidDerivedTarget(directNext, elements, outgoingFlows, visited);
    }

    // Only the first connector tag is considered.
    private static Element directConnectorTarget(Element source, Map<String, Element> elements) {
        for (Node child = source.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (!(child instanceof Element extensionElements)
                    || !ExtensionElements.BPMN_NS.equals(extensionElements.getNamespaceURI())
                    || !"extensionElements".equals(extensionElements.getLocalName())) {
                continue;
            }

            for (Node node = extensionElements.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (!(node instanceof Element connector)
                        || !"http://bpmn-vp/bpmn/extensions".equals(connector.getNamespaceURI())
                        || !"connector".equals(connector.getLocalName())) {
                    continue;
                }

                // These checks mirror diagnoseUnresolved except the removal test, which
                // hasValidDerivedTarget applies when it recurses on the returned target.
                String option = connector.getAttribute("option");
                String targetId = connector.getAttribute("target");
                if (option.isEmpty() || targetId.isEmpty()) {
                    return null;
                }

                Element target = elements.get(targetId);
                if (target == null || !FLOW_NODES.contains(target.getLocalName())
                        || flowContainer(source) != flowContainer(target)
                        || isExcludedOrInRemovedSubProcess(target, elements)
                        || !tagTexts(target, "accepts").contains(option)) {
                    return null;
                }

                return target;
            }
        }

        return null;
    }

    /**
     * Maps each sourceRef to its sequence flows in document order. Flows without a sourceRef are
     * dropped, because getAttribute returns an empty string for a missing attribute.
     */
    private static Map<String, List<Element>> indexOutgoingFlows(Document document) {
        Map<String, List<Element>> flows = new HashMap<>();
        for (Element flow : ExtensionElements.elements(
                document.getDocumentElement(), ExtensionElements.BPMN_NS, "sequenceFlow")) {
            String source = flow.getAttribute("sourceRef");
            if (!source.isEmpty()) {
                flows.computeIfAbsent(source, ignored -> new ArrayList<>()).add(flow);
            }
        }

        return flows;
    }

    /**
     * Uses the same ancestor walk as isExcludedOrInRemovedSubProcess, but applies one presence set
     * to the element and to its subprocess ancestors.
     */
    private static boolean isRemoved(Element element, Map<String, Element> elements, Set<String> presences) {
        for (Node node = element; node instanceof Element current; node = node.getParentNode()) {
            if (current != element && !SUBPROCESSES.contains(current.getLocalName())) {
                continue;
            }

            if (tagTexts(current, "presence").stream().anyMatch(presences::contains)) {
                return true;
            }

            for (String groupId : tagTexts(current, "processFragment")) {
                Element group = elements.get(groupId);
                if (group != null && tagTexts(group, "presence").stream().anyMatch(presences::contains)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns trimmed text of bpmnvp tags that are direct children of any direct extensionElements
     * child. Tags nested deeper are not collected, and the list is empty when none match.
     */
    private static List<String> tagTexts(Element element, String localName) {
        List<String> values = new ArrayList<>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (!(child instanceof Element extensionElements)
                    || !ExtensionElements.BPMN_NS.equals(extensionElements.getNamespaceURI())
                    || !"extensionElements".equals(extensionElements.getLocalName())) {
                continue;
            }

            for (Node node = extensionElements.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element candidate
                        && "http://bpmn-vp/bpmn/extensions".equals(candidate.getNamespaceURI())
                        && localName.equals(candidate.getLocalName())) {
                    values.add(candidate.getTextContent().trim());
                }
            }
        }

        return values;
    }

    /**
     * Returns the id of the nearest process, counting the element itself, or an empty string when
     * there is none.
     */
    private static String processId(Element element) {
        for (Node node = element; node instanceof Element current; node = node.getParentNode()) {
            if (ExtensionElements.BPMN_NS.equals(current.getNamespaceURI())
                    && "process".equals(current.getLocalName())) {
                return current.getAttribute("id");
            }
        }

        return "";
    }

    // Element ids of the output document, plus the sources of its sequence flows and of its connector flows.
    private record OutputFlowIndex(Set<String> outputIds, Set<String> sourcesWithFlow,
                                   Set<String> sourcesWithConnectorFlow) {

        /**
         * getElementsByTagNameNS searches only descendants, so the output's root element is not
         * indexed.
         */
        static OutputFlowIndex scan(Document output) {
            Set<String> outputIds = new HashSet<>();
            Set<String> sourcesWithFlow = new HashSet<>();
            Set<String> sourcesWithConnectorFlow = new HashSet<>();
            for (Element element : ExtensionElements.elements(
                    output.getDocumentElement(), ExtensionElements.BPMN_NS, "*")) {
                // Elements without an id add the empty string to outputIds.
                outputIds.add(element.getAttribute("id"));
                if (!"sequenceFlow".equals(element.getLocalName())) {
                    continue;
                }

                String source = element.getAttribute("sourceRef");
                sourcesWithFlow.add(source);
                // For example, source "G1" with flow id "SF_CONN_G1_T2" counts as a connector
                // flow, while a flow with id "SF_1" only counts in sourcesWithFlow.
                if (element.getAttribute("id").startsWith("SF_CONN_" + source + "_")) {
                    sourcesWithConnectorFlow.add(source);
                }
            }

            return new OutputFlowIndex(outputIds, sourcesWithFlow, sourcesWithConnectorFlow);
        }
    }
}
