/*
 * Provides DOM helpers for reading and writing bpmnvp extension tags on BPMN model elements. Tags
 * are appended into a model element's extensionElements, which is created on demand, and removed
 * again along with a container left empty. elements copies a live NodeList into a fixed list, so
 * callers such as removeTags can change the tree while iterating.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation.annotate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class ExtensionElements {

    static final String BPMN_NS = "http://www.omg.org/spec/BPMN/20100524/MODEL";

    private static final String EXTENSION_ELEMENTS = "extensionElements";
    private static final String DOCUMENTATION = "documentation";

    private ExtensionElements() {
    }

    /**
     * Maps every BPMN-namespace descendant's id to its element; when ids repeat, the first in
     * document order wins.
     */
    static Map<String, Element> indexModelElements(Document document) {
        Map<String, Element> elements = new HashMap<>();
        for (Element candidate : elements(document.getDocumentElement(), BPMN_NS, "*")) {
            if (candidate.hasAttribute("id")) {
                elements.putIfAbsent(candidate.getAttribute("id"), candidate);
            }
        }

        return elements;
    }

    static Element appendTag(Document document, Element modelElement, String localName) {
        // The qualified name always uses the bpmnvp prefix, the same prefix declareBpmnvpNamespace
        // binds on the root.
        Element extensionTag = document.createElementNS("http://bpmn-vp/bpmn/extensions", "bpmnvp:" + localName);
        getOrCreate(document, modelElement).appendChild(extensionTag);
        return extensionTag;
    }

    // Drops the enclosing extensionElements once it has no element children left.
    static void removeTags(Element element, String localName) {
        for (Element tag : elements(element, "http://bpmn-vp/bpmn/extensions", localName)) {
            Node container = tag.getParentNode();
            container.removeChild(tag);
            // A container that still holds any element child, bpmnvp or not, is kept; whitespace
            // text alone does not keep it.
            if (firstChildElement(container) == null) {
                container.getParentNode().removeChild(container);
            }
        }
    }

    static void declareBpmnvpNamespace(Document document) {
        document.getDocumentElement().setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:bpmnvp",
                "http://bpmn-vp/bpmn/extensions");
    }

    /**
     * A live NodeList would shift as matched nodes are removed, so the copy keeps iteration
     * stable.
     */
    static List<Element> elements(Element element, String namespaceUri, String localName) {
        NodeList nodes = element.getElementsByTagNameNS(namespaceUri, localName);
        List<Element> items = new ArrayList<>(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            items.add((Element) nodes.item(i));
        }
        return items;
    }

    // Creates extensionElements after any leading documentation elements when it is missing.
    private static Element getOrCreate(Document document, Element modelElement) {
        // The loop stops at the first BPMN child that is neither documentation nor
        // extensionElements, and the new container is placed before it. Non-BPMN children do not
        // affect placement.
        Node insertBefore = null;
        for (Node child = modelElement.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element element && BPMN_NS.equals(element.getNamespaceURI())) {
                if (EXTENSION_ELEMENTS.equals(element.getLocalName())) {
                    return element;
                }
                if (!DOCUMENTATION.equals(element.getLocalName())) {
                    insertBefore = element;
                    break;
                }
            }
        }

        // The model element's prefix is reused, so a "bpmn:task" gets "bpmn:extensionElements". A
        // null insertBefore appends the new container at the end.
        String prefix = modelElement.getPrefix();
        String qualifiedName = prefix == null ? EXTENSION_ELEMENTS : prefix + ":" + EXTENSION_ELEMENTS;
        Element extensionElements = document.createElementNS(BPMN_NS, qualifiedName);
        modelElement.insertBefore(extensionElements, insertBefore);
        return extensionElements;
    }

    /**
     * Skips text, comment and other non-element nodes, and returns null when the parent has no
     * element child.
     */
    private static Element firstChildElement(Node parent) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element element) {
                return element;
            }
        }

        return null;
    }
}
