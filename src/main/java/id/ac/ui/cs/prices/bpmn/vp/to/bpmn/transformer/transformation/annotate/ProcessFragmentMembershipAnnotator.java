/*
 * Rebuilds process fragment tags from diagram geometry. Old processFragment tags are removed and
 * the model elements are indexed. Then, for each BPMN plane, the shapes of groups and of flow
 * nodes are collected, and every node whose bounds lie inside a group's bounds is tagged with that
 * group id and recorded. Membership is compared only within a plane. The returned map has the form
 * taken by fragmentsSpanningPools and disconnected. The bpmnvp namespace is declared only when at
 * least one node was tagged.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation.annotate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Tags every flow node whose diagram shape lies inside the shape of a group
 * with {@code bpmnvp:processFragment} naming that group. Nested nodes inside a
 * contained sub-process are members too when their shapes lie inside the group.
 */
public final class ProcessFragmentMembershipAnnotator {
    private static final String BPMNDI_NS = "http://www.omg.org/spec/BPMN/20100524/DI";
    private static final String DC_NS = "http://www.omg.org/spec/DD/20100524/DC";
    private static final String GROUP = "group";
    private record Bounds(double x, double y, double width, double height) {
        /**
         * Only the first DC Bounds child is read. A missing Bounds or a non-numeric attribute
         * yields null, and the caller then skips that shape.
         */
        static Bounds of(Element shape) {
            List<Element> bounds = ExtensionElements.elements(shape, DC_NS, "Bounds");
            if (bounds.isEmpty()) return null;
            Element b = bounds.get(0);
            try {
                return new Bounds(Double.parseDouble(b.getAttribute("x")), Double.parseDouble(b.getAttribute("y")),
                        Double.parseDouble(b.getAttribute("width")), Double.parseDouble(b.getAttribute("height")));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /**
         * Containment is inclusive on every edge. Example: group (0,0,100,100) and node
         * (10,10,90,20) give a right edge of 100, which is not more than 100, so the node is
         * contained. A width of 91 would put it outside.
         */
        boolean contains(Bounds other) {
            return other.x >= x && other.y >= y
                    && other.x + other.width <= x + width
                    && other.y + other.height <= y + height;
        }
    }

    private static final Set<String> FLOW_NODES = Set.of(
            "task", "userTask", "manualTask", "scriptTask", "serviceTask", "sendTask", "receiveTask",
            "businessRuleTask", "callActivity", "subProcess", "adHocSubProcess", "transaction",
            "startEvent", "endEvent", "intermediateCatchEvent", "intermediateThrowEvent", "boundaryEvent",
            "exclusiveGateway", "parallelGateway", "inclusiveGateway", "eventBasedGateway", "complexGateway");

    /** Returns {@code groupId -> member flow node ids}, including empty fragments. */
    public Map<String, List<String>> annotate(Document document) {
        // Clearing first keeps a second run from appending duplicate fragment tags.
        ExtensionElements.removeTags(document.getDocumentElement(), "processFragment");
        Map<String, Element> modelById = ExtensionElements.indexModelElements(document);
        Map<String, List<String>> membersByFragment = new LinkedHashMap<>();
        for (Element plane : ExtensionElements.elements(document.getDocumentElement(), BPMNDI_NS, "BPMNPlane")) {
            Map<String, Bounds> fragments = new LinkedHashMap<>();
            Map<Element, Bounds> nodes = new LinkedHashMap<>();
            for (Element shape : ExtensionElements.elements(plane, BPMNDI_NS, "BPMNShape")) {
                Element target = modelById.get(localId(shape.getAttribute("bpmnElement")));
                Bounds bounds = Bounds.of(shape);
                if (target == null || bounds == null) continue;
                // Shapes for any other element kind are ignored. A second shape for the same group
                // in one plane replaces the earlier bounds.
                if (GROUP.equals(target.getLocalName())) {
                    fragments.put(target.getAttribute("id"), bounds);
                } else if (FLOW_NODES.contains(target.getLocalName())) {
                    nodes.put(target, bounds);
                }
            }
            for (Map.Entry<String, Bounds> fragment : fragments.entrySet()) {
                // The list is created before the scan, so a group with no members still appears
                // with an empty list. A group drawn in several planes gathers members from all of
                // them.
                List<String> members = membersByFragment.computeIfAbsent(fragment.getKey(), ignored -> new ArrayList<>());
                for (Map.Entry<Element, Bounds> node : nodes.entrySet()) {
                    // A node inside several groups gets one tag per group and appears in each
                    // group's list.
                    if (fragment.getValue().contains(node.getValue())) {
                        ExtensionElements.appendTag(document, node.getKey(), "processFragment")
                                .setTextContent(fragment.getKey());
                        members.add(node.getKey().getAttribute("id"));
                    }
                }
            }
        }
        if (membersByFragment.values().stream().anyMatch(list -> !list.isEmpty())) {
            ExtensionElements.declareBpmnvpNamespace(document);
        }
        return membersByFragment;
    }

    private static String localId(String qname) {
        // Example: "ns:Task_1" gives "Task_1". Without a colon, indexOf returns -1, so
        // substring(0) keeps the whole string.
        return qname.substring(qname.indexOf(':') + 1);
    }
}
