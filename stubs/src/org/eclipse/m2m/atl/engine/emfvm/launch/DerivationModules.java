/*
 * Stand-in for the compiled ATL modules FilterElements and RewireFlows, which the ATL engine would
 * run and which neither it nor its compiler can be had to run here. It reads the presence,
 * connector, accepts and processFragment tags that the pipeline annotated on IN and builds OUT as
 * a copy of IN. An element is excluded when its own presence is exclude, or a group it names is
 * excluded, or an enclosing subprocess (or a group that subprocess names) is excluded or skipped;
 * it is skipped when it is not excluded and its own presence or a group it names is skip. Removed
 * means either. The successors of a skipped node are the kept nodes its sequence flows lead to
 * through other skipped nodes, or else those of its own connector, when that is valid.
 */
package org.eclipse.m2m.atl.engine.emfvm.launch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class DerivationModules {

    private static final String BPMN = "http://www.omg.org/spec/BPMN/20100524/MODEL";
    private static final String BPMNDI = "http://www.omg.org/spec/BPMN/20100524/DI";
    private static final String BPMNVP = "http://bpmn-vp/bpmn/extensions";
    private static final String EXCLUDE = "exclude";
    private static final String SKIP = "skip";
    private static final String SEQUENCE_FLOW = "sequenceFlow";
    private static final String EXTENSION_ELEMENTS = "extensionElements";
    private static final Set<String> FLOW_NODES = Set.of(
            "startEvent", "endEvent", "intermediateCatchEvent", "intermediateThrowEvent", "boundaryEvent",
            "implicitThrowEvent", "exclusiveGateway", "parallelGateway", "inclusiveGateway", "eventBasedGateway",
            "complexGateway", "task", "userTask", "serviceTask", "scriptTask", "businessRuleTask", "manualTask",
            "sendTask", "receiveTask", "subProcess", "callActivity", "adHocSubProcess", "transaction",
            "choreographyTask", "callChoreography", "subChoreography");
    private static final Set<String> SUBPROCESSES = Set.of("subProcess", "adHocSubProcess", "transaction");
    private static final Set<String> FLOW_CONTAINERS = Set.of("process", "subProcess", "adHocSubProcess", "transaction");
    private static final Set<String> GATEWAYS = Set.of(
            "exclusiveGateway", "parallelGateway", "inclusiveGateway", "eventBasedGateway");
    /** Elements that hold the id of another element as text. */
    private static final Set<String> REFERENCE_LISTS = Set.of("incoming", "outgoing", "flowNodeRef");
    /** The children a flow node may have before its incoming references, in schema order. */
    private static final Set<String> BEFORE_INCOMING = Set.of(
            "documentation", EXTENSION_ELEMENTS, "auditing", "monitoring", "categoryValueRef", "incoming");
    private static final Set<String> BEFORE_OUTGOING = Set.of(
            "documentation", EXTENSION_ELEMENTS, "auditing", "monitoring", "categoryValueRef", "incoming", "outgoing");

    private final Document in;
    private final Document out;
    private final Map<String, Element> inById = new HashMap<>();
    private final Map<String, Element> outById = new HashMap<>();
    private final Map<String, List<Element>> inFlowsBySource = new HashMap<>();
    private final Set<String> sourcesOfNewFlows = new HashSet<>();

    DerivationModules(Document in) {
        this.in = in;
        this.out = (Document) in.cloneNode(true);
        index(in, inById);
        index(out, outById);
        for (Element flow : elements(in, BPMN, SEQUENCE_FLOW)) {
            inFlowsBySource.computeIfAbsent(flow.getAttribute("sourceRef"), ignored -> new ArrayList<>()).add(flow);
        }
    }

    Document out() {
        return out;
    }

    /**
     * RewireFlows, steps 1 and 2: a kept node whose flow led to a skipped node gets a flow to each
     * successor of it; then a kept flow node with a connector and no outgoing flow left gets a flow
     * to the connector's target, or to its successors when the target is skipped.
     */
    void addRewiredFlows() {
        for (Element flow : elements(in, BPMN, SEQUENCE_FLOW)) {
            Element source = inById.get(flow.getAttribute("sourceRef"));
            Element target = inById.get(flow.getAttribute("targetRef"));
            if (source != null && target != null && !removed(source) && skipped(target)) {
                for (Element successor : successors(target)) {
                    addFlow("SF_SKIP_", source, successor, flow);
                }
            }
        }
        for (Element node : elements(in, BPMN, "*")) {
            if (!FLOW_NODES.contains(node.getLocalName()) || removed(node) || hasOutgoingFlowLeft(node)) {
                continue;
            }
            Element target = connectorTarget(node);
            if (target != null) {
                for (Element successor : skipped(target) ? successors(target) : List.of(target)) {
                    addFlow("SF_CONN_", node, successor, null);
                }
            }
        }
    }

    /**
     * FilterElements: drops the removed elements with all they contain, the sequence and message
     * flows that touch them, and every diagram element and reference naming what was dropped; then
     * strips the bpmnvp tags and their namespace.
     */
    void filterElements() {
        Set<String> dropped = new HashSet<>();
        for (Element element : elements(in, BPMN, "*")) {
            if (element.hasAttribute("id") && removed(element)) {
                List<Element> contained = elements(element, "*", "*");
                contained.add(element);
                contained.stream().filter(inner -> inner.hasAttribute("id"))
                        .forEach(inner -> dropped.add(inner.getAttribute("id")));
            }
        }
        List<Element> flows = elements(in, BPMN, SEQUENCE_FLOW);
        flows.addAll(elements(in, BPMN, "messageFlow"));
        for (Element flow : flows) {
            if (dropped.contains(flow.getAttribute("sourceRef")) || dropped.contains(flow.getAttribute("targetRef"))) {
                dropped.add(flow.getAttribute("id"));
            }
        }
        drop(dropped);
        for (Element tag : elements(out, BPMNVP, "*")) {
            Node container = tag.getParentNode();
            container.removeChild(tag);
            if (EXTENSION_ELEMENTS.equals(container.getLocalName()) && container.getParentNode() != null
                    && children(container, null, null).isEmpty()) {
                container.getParentNode().removeChild(container);
            }
        }
        Element root = out.getDocumentElement();
        NamedNodeMap attributes = root.getAttributes();
        for (int i = attributes.getLength() - 1; i >= 0; i--) {
            Attr attribute = (Attr) attributes.item(i);
            if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attribute.getNamespaceURI())
                    && BPMNVP.equals(attribute.getValue())) {
                root.removeAttributeNode(attribute);
            }
        }
    }

    /**
     * RewireFlows, step 3: a kept gateway that lost sequence flows and is left with one way in and
     * one way out is dropped; its incoming flow now ends where its outgoing flow ended.
     */
    void dropBypassedGateways() {
        for (Element gateway : elements(out, BPMN, "*")) {
            if (!GATEWAYS.contains(gateway.getLocalName())) {
                continue;
            }
            String id = gateway.getAttribute("id");
            List<Element> incoming = flows(out, "targetRef", id);
            List<Element> outgoing = flows(out, "sourceRef", id);
            int before = flows(in, "targetRef", id).size() + flows(in, "sourceRef", id).size();
            if (incoming.size() != 1 || outgoing.size() != 1 || before <= 2) {
                continue;
            }
            Element kept = incoming.get(0);
            Element bypassed = outgoing.get(0);
            String targetId = bypassed.getAttribute("targetRef");
            kept.setAttribute("targetRef", targetId);
            for (Element reference : children(outById.get(targetId), BPMN, "incoming")) {
                if (bypassed.getAttribute("id").equals(reference.getTextContent().trim())) {
                    reference.setTextContent(kept.getAttribute("id"));
                }
            }
            drop(Set.of(id, bypassed.getAttribute("id")));
        }
    }

    /** Removes the elements of OUT with these ids, their shapes and edges, and the references to them. */
    private void drop(Set<String> ids) {
        for (String id : ids) {
            Element element = outById.remove(id);
            if (element != null && element.getParentNode() != null) {
                element.getParentNode().removeChild(element);
            }
        }
        for (Element diagram : elements(out, BPMNDI, "*")) {
            if (("BPMNShape".equals(diagram.getLocalName()) || "BPMNEdge".equals(diagram.getLocalName()))
                    && ids.contains(localId(diagram.getAttribute("bpmnElement")))) {
                diagram.getParentNode().removeChild(diagram);
            }
        }
        for (Element element : elements(out, BPMN, "*")) {
            if (REFERENCE_LISTS.contains(element.getLocalName())
                    && ids.contains(localId(element.getTextContent().trim()))) {
                element.getParentNode().removeChild(element);
            } else if (ids.contains(element.getAttribute("default"))) {
                element.removeAttribute("default");
            }
        }
    }

    /** Adds the flow source -> target to OUT, next to its source, unless it was added before. */
    private void addFlow(String prefix, Element source, Element target, Element original) {
        String sourceId = source.getAttribute("id");
        String targetId = target.getAttribute("id");
        String id = prefix + sourceId + "_" + targetId;
        if (outById.containsKey(id)) {
            return;
        }
        Element outSource = outById.get(sourceId);
        Element flow = out.createElementNS(BPMN, qualifiedName(outSource, SEQUENCE_FLOW));
        flow.setAttribute("id", id);
        if (original != null && original.hasAttribute("name")) {
            flow.setAttribute("name", original.getAttribute("name"));
        }
        flow.setAttribute("sourceRef", sourceId);
        flow.setAttribute("targetRef", targetId);
        if (original != null) {
            for (Element condition : children(original, BPMN, "conditionExpression")) {
                flow.appendChild(out.importNode(condition, true));
            }
        }
        outSource.getParentNode().insertBefore(flow, outSource.getNextSibling());
        outById.put(id, flow);
        sourcesOfNewFlows.add(sourceId);
        addReference(outSource, "outgoing", id, BEFORE_OUTGOING);
        addReference(outById.get(targetId), "incoming", id, BEFORE_INCOMING);
    }

    private void addReference(Element node, String localName, String id, Set<String> before) {
        Node next = null;
        for (Node child = node.getFirstChild(); child != null && next == null; child = child.getNextSibling()) {
            if (child instanceof Element element && !before.contains(element.getLocalName())) {
                next = element;
            }
        }
        Element reference = out.createElementNS(BPMN, qualifiedName(node, localName));
        reference.setTextContent(id);
        node.insertBefore(reference, next);
    }

    private boolean hasOutgoingFlowLeft(Element node) {
        String id = node.getAttribute("id");
        if (sourcesOfNewFlows.contains(id)) {
            return true;
        }
        for (Element flow : inFlowsBySource.getOrDefault(id, List.of())) {
            Element target = inById.get(flow.getAttribute("targetRef"));
            if (target != null && !removed(target)) {
                return true;
            }
        }
        return false;
    }

    /** The kept nodes reached from the skipped node, each node visited once. */
    private Collection<Element> successors(Element skipped) {
        Set<Element> found = new LinkedHashSet<>();
        Set<Element> visited = new HashSet<>();
        visited.add(skipped);
        collect(skipped, visited, found);
        return found;
    }

    private boolean collect(Element node, Set<Element> visited, Set<Element> found) {
        boolean reached = false;
        for (Element flow : inFlowsBySource.getOrDefault(node.getAttribute("id"), List.of())) {
            reached |= follow(inById.get(flow.getAttribute("targetRef")), visited, found);
        }
        return reached || follow(connectorTarget(node), visited, found);
    }

    private boolean follow(Element target, Set<Element> visited, Set<Element> found) {
        if (target == null || excluded(target)) {
            return false;
        }
        if (!skipped(target)) {
            found.add(target);
            return true;
        }
        return visited.add(target) && collect(target, visited, found);
    }

    /**
     * The target of the node's first connector when it is valid: option and target given, the
     * target a flow node of the same process or subprocess, not excluded, accepting the option.
     */
    private Element connectorTarget(Element node) {
        for (Element extension : children(node, BPMN, EXTENSION_ELEMENTS)) {
            for (Element connector : children(extension, BPMNVP, "connector")) {
                String option = connector.getAttribute("option");
                Element target = inById.get(connector.getAttribute("target"));
                boolean valid = !option.isEmpty() && target != null && FLOW_NODES.contains(target.getLocalName())
                        && flowContainer(target) == flowContainer(node) && !excluded(target)
                        && tags(target, "accepts").contains(option);
                return valid ? target : null;
            }
        }
        return null;
    }

    private boolean removed(Element element) {
        return excluded(element) || skipped(element);
    }

    private boolean skipped(Element element) {
        return !excluded(element) && presences(element).contains(SKIP);
    }

    private boolean excluded(Element element) {
        for (Node node = element; node instanceof Element current; node = node.getParentNode()) {
            if (current == element ? presences(current).contains(EXCLUDE)
                    : SUBPROCESSES.contains(current.getLocalName())
                            && (presences(current).contains(EXCLUDE) || presences(current).contains(SKIP))) {
                return true;
            }
        }
        return false;
    }

    /** The element's own presence tags and those of the groups its processFragment tags name. */
    private List<String> presences(Element element) {
        List<String> presences = tags(element, "presence");
        for (String groupId : tags(element, "processFragment")) {
            Element group = inById.get(groupId);
            if (group != null) {
                presences.addAll(tags(group, "presence"));
            }
        }
        return presences;
    }

    /** The trimmed texts of the bpmnvp tags in the element's own extensionElements. */
    private static List<String> tags(Element element, String localName) {
        List<String> texts = new ArrayList<>();
        for (Element extension : children(element, BPMN, EXTENSION_ELEMENTS)) {
            for (Element tag : children(extension, BPMNVP, localName)) {
                texts.add(tag.getTextContent().trim());
            }
        }
        return texts;
    }

    private static Element flowContainer(Element element) {
        for (Node node = element.getParentNode(); node instanceof Element current; node = node.getParentNode()) {
            if (BPMN.equals(current.getNamespaceURI()) && FLOW_CONTAINERS.contains(current.getLocalName())) {
                return current;
            }
        }
        return null;
    }

    private static List<Element> flows(Document document, String end, String id) {
        List<Element> flows = elements(document, BPMN, SEQUENCE_FLOW);
        flows.removeIf(flow -> !id.equals(flow.getAttribute(end)));
        return flows;
    }

    private static void index(Document document, Map<String, Element> byId) {
        for (Element element : elements(document, BPMN, "*")) {
            if (element.hasAttribute("id")) {
                byId.putIfAbsent(element.getAttribute("id"), element);
            }
        }
    }

    private static String qualifiedName(Element sibling, String localName) {
        return sibling.getPrefix() == null ? localName : sibling.getPrefix() + ":" + localName;
    }

    private static String localId(String reference) {
        return reference.substring(reference.indexOf(':') + 1);
    }

    private static List<Element> elements(Document document, String namespace, String localName) {
        return elements(document.getDocumentElement(), namespace, localName);
    }

    private static List<Element> elements(Element element, String namespace, String localName) {
        NodeList nodes = element.getElementsByTagNameNS(namespace, localName);
        List<Element> elements = new ArrayList<>(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    /** Child elements with that namespace and local name; null matches any. */
    private static List<Element> children(Node parent, String namespace, String localName) {
        List<Element> children = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element element && (namespace == null || namespace.equals(element.getNamespaceURI()))
                    && (localName == null || localName.equals(element.getLocalName()))) {
                children.add(element);
            }
        }
        return children;
    }
}
