/*
 * Splits each process fragment's members into connected parts with a union-find keyed by member
 * id, and reports fragments that fall into more than one part. Each member starts pointing at its
 * outermost enclosing member, so nested members begin joined to their container. Sequence flows
 * and boundary-event attachments then merge parts, but only when both ends belong to the same
 * fragment. The lists of flows and boundary events are read once and reused for every fragment.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation.annotate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Finds process fragments whose members fall into more than one part when
 * joined only by sequence flows, boundary-event attachments and nesting inside
 * other members of the same fragment.
 */
public final class ProcessFragmentConnectivityValidator {
    private static final String BPMN = "http://www.omg.org/spec/BPMN/20100524/MODEL";

    public Map<String, List<List<String>>> disconnected(
            Document document, Map<String, List<String>> membersByFragment) {
        Map<String, Element> modelById = ExtensionElements.indexModelElements(document);
        List<Element> flows = ExtensionElements.elements(document.getDocumentElement(), BPMN, "sequenceFlow");
        List<Element> boundaryEvents = ExtensionElements.elements(document.getDocumentElement(), BPMN, "boundaryEvent");
        Map<String, List<List<String>>> disconnected = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> fragment : membersByFragment.entrySet()) {
            List<List<String>> parts = parts(fragment.getValue(), modelById, flows, boundaryEvents);
            if (parts.size() > 1) {
                disconnected.put(fragment.getKey(), parts);
            }
        }
        return disconnected;
    }

    private static List<List<String>> parts(
            List<String> members,
            Map<String, Element> modelById,
            List<Element> flows,
            List<Element> boundaryEvents) {
        Set<String> memberIds = new HashSet<>(members);
        Map<String, String> parent = new HashMap<>();
        for (String member : members) {
            // Example: for members SP and T, with T nested inside subProcess SP, parent(T)=SP and
            // parent(SP)=SP, so both share one root before any flow is read.
            parent.put(member, outermostMember(member, memberIds, modelById));
        }
        // A path through a non-member does not link its ends. For members A and B with flows
        // A->X->B and X outside the fragment, A and B stay in separate parts.
        for (Element flow : flows) {
            union(parent, flow.getAttribute("sourceRef"), flow.getAttribute("targetRef"));
        }
        for (Element boundaryEvent : boundaryEvents) {
            union(parent, boundaryEvent.getAttribute("id"), boundaryEvent.getAttribute("attachedToRef"));
        }
        Map<String, List<String>> byRoot = new LinkedHashMap<>();
        // Parts appear in the order their first member appears in the input, and each part keeps
        // members in input order.
        for (String member : members) {
            byRoot.computeIfAbsent(find(parent, member), ignored -> new ArrayList<>()).add(member);
        }
        return List.copyOf(byRoot.values());
    }

    /**
     * Every ancestor is checked and the last match is kept, which is the member farthest up the
     * tree. An id missing from the model maps to itself.
     */
    private static String outermostMember(String member, Set<String> memberIds, Map<String, Element> modelById) {
        String outermost = member;
        Element element = modelById.get(member);
        for (var ancestor = element == null ? null : element.getParentNode();
                ancestor instanceof Element ancestorElement;
                ancestor = ancestor.getParentNode()) {
            String ancestorId = ancestorElement.getAttribute("id");
            if (memberIds.contains(ancestorId)) {
                outermost = ancestorId;
            }
        }
        return outermost;
    }

    private static void union(Map<String, String> parent, String first, String second) {
        // Ids that are not members are ignored, so parent only ever holds member ids and find
        // always reaches a root that maps to itself.
        if (parent.containsKey(first) && parent.containsKey(second)) {
            parent.put(find(parent, first), find(parent, second));
        }
    }

    /**
     * Follows parent links until an id maps to itself, without path compression.
     */
    private static String find(Map<String, String> parent, String id) {
        String root = id;
        while (!parent.get(root).equals(root)) {
            root = parent.get(root);
        }
        return root;
    }
}
