/*
 * Reads the rules a BPMN-VP source carries itself. Every bpmnvp:rule in the extensionElements of a
 * model element becomes one FeatureMapping for that source file, holding one ElementMapping for
 * the element: its id, the rule's presence, its connector child and its accepts children.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featurebpmnvp;

import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.DeriveException;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation.BpmnVpTags;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation.XmlFiles;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the embedded variability of a BPMN-VP source:
 *
 * <pre>
 * &lt;bpmn2:task id="Task_Pay"&gt;&lt;bpmn2:extensionElements&gt;
 *   &lt;bpmnvp:rule feature="Card" priority="2" presence="include"&gt;
 *     &lt;bpmnvp:connector option="paid" target="Task_Ship"/&gt;
 *   &lt;/bpmnvp:rule&gt;
 * &lt;/bpmn2:extensionElements&gt;&lt;/bpmn2:task&gt;
 * </pre>
 */
public final class EmbeddedMappingReader {

    private static final String EXTENSION_ELEMENTS = "extensionElements";

    /** Returns one mapping per rule tag, in document order. */
    public List<FeatureMapping> read(Path source) throws IOException {
        String fileName = source.getFileName().toString();
        NodeList rules = XmlFiles.read(source).getElementsByTagNameNS(BpmnVpTags.BPMNVP_NS, BpmnVpTags.TAG_RULE);
        List<FeatureMapping> mappings = new ArrayList<>();
        for (int i = 0; i < rules.getLength(); i++) {
            Element rule = (Element) rules.item(i);
            // Only a rule inside extensionElements belongs to a model element: the container's parent.
            if (!EXTENSION_ELEMENTS.equals(rule.getParentNode().getLocalName())) {
                continue;
            }
            Element element = (Element) rule.getParentNode().getParentNode();
            ElementMapping mapping = new ElementMapping(element.getAttribute("id"),
                    attribute(rule, BpmnVpTags.ATTR_PRESENCE), connector(rule), accepts(rule));
            mappings.add(new FeatureMapping(rule.getAttribute(BpmnVpTags.ATTR_FEATURE), fileName,
                    priority(rule, source), List.of(mapping)));
        }
        return mappings;
    }

    private static int priority(Element rule, Path source) throws DeriveException {
        String priority = attribute(rule, BpmnVpTags.ATTR_PRIORITY);
        try {
            return priority == null ? 0 : Integer.parseInt(priority.trim());
        } catch (NumberFormatException e) {
            throw new DeriveException(source + ": rule priority \"" + priority + "\" is not a whole number");
        }
    }

    private static Connector connector(Element rule) {
        List<Element> connectors = children(rule, BpmnVpTags.TAG_CONNECTOR);
        if (connectors.isEmpty()) {
            return null;
        }
        Element connector = connectors.get(0);
        return new Connector(attribute(connector, BpmnVpTags.ATTR_OPTION),
                attribute(connector, BpmnVpTags.ATTR_TARGET));
    }

    /** Null when the rule has no accepts tag, so it never clears accepts given by another rule. */
    private static List<String> accepts(Element rule) {
        List<Element> tags = children(rule, BpmnVpTags.TAG_ACCEPTS);
        return tags.isEmpty() ? null : tags.stream().map(tag -> tag.getTextContent().trim()).toList();
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> children = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element element && BpmnVpTags.BPMNVP_NS.equals(element.getNamespaceURI())
                    && localName.equals(element.getLocalName())) {
                children.add(element);
            }
        }
        return children;
    }

    private static String attribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}
