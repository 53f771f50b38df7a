/*
 * Rewrites a BPMN file produced by ATL, using the source model to restore data the output lacks.
 * It restores item definitions and interface `implementationRef` values and copies expression type
 * references. It points XML Schema typed expressions at item definitions, strips `#` from
 * same-document references and adds missing root namespace declarations. The public `repair` reads
 * both files, repairs the output DOM and writes it back in place; the source file is only read.
 * Elements are matched across documents by `id`, falling back to their position among same-named
 * siblings under a matched parent. Steps run in a fixed order because later ones look up elements
 * created or changed by earlier ones.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Repairs the model written by ATL, using the source model to restore what serialization lost.
 */
public final class OutputRepair {

    private static final Logger LOGGER = Logger.getLogger(OutputRepair.class.getName());
    /**
     * Only elements in this namespace are treated as BPMN by the lookups, the expression filters
     * and the insertion point.
     */
    private static final String BPMN_NS =
            "http://www.omg.org/spec/BPMN/20100524/MODEL";
    private static final String ITEM_DEFINITION = "itemDefinition";
    private static final String INTERFACE = "interface";
    private static final String IMPLEMENTATION_REF = "implementationRef";
    private static final String PROCESS = "process";
    private static final String REF_SUFFIX = "Ref";
    private static final String SAME_FILE_PREFIX = "#";

    /** BPMN reference attributes which do not use the suffix convention. */
    private static final Set<String> OTHER_REFERENCES =
            Set.of("bpmnElement", "sourceElement", "targetElement", "labelStyle", "default");

    /**
     * Local names of the expression elements whose `evaluatesToTypeRef` is restored and
     * normalized; they count only when they are in `BPMN_NS`.
     */
    private static final Set<String> EXPRESSIONS = Set.of(
            "conditionExpression",
            "timeDate",
            "timeDuration",
            "timeCycle");

    /**
     * The source file is only read; the output file is overwritten with the repaired document.
     */
    public void repair(Path source, Path output) throws IOException {
        long startNanos = System.nanoTime();
        LOGGER.fine(() -> "Starting output repair for " + output + " using source " + source);
        Document sourceDocument = XmlFiles.read(source);
        Document outputDocument = XmlFiles.read(output);
        repair(sourceDocument, outputDocument);
        XmlFiles.write(outputDocument, output);
        long elapsedMs = (System.nanoTime() - startNanos) / 1_000_000L;
        LOGGER.fine(() -> "Completed output repair for " + output + " in " + elapsedMs + " ms");
    }

    /**
     * Item definitions are restored first, so schema normalization can find them by `structureRef`
     * and avoids their ids. Type refs are restored before normalization, so restored values are
     * normalized too.
     */
    void repair(Document source, Document output) {
        restoreItemDefinitions(source, output);
        restoreInterfaces(source, output);
        restoreExpressionTypeReferences(source, output);
        normalizeSchemaExpressionTypes(source, output);
        stripSameFilePrefixes(output);
        copyMissingNamespaces(source, output);
    }

    /**
     * Copies each source interface's `implementationRef` onto the output interface with the same id.
     */
    private static void restoreInterfaces(Document source, Document output) {
        // Only source interfaces that have `implementationRef` are used. An interface missing from
        // the output is not created, and an existing output value is overwritten.
        Map<String, Element> outputInterfaces = byId(elements(output, INTERFACE));
        for (Element sourceInterface : elements(source, INTERFACE)) {
            if (!sourceInterface.hasAttribute(IMPLEMENTATION_REF)) {
                continue;
            }
            Element outputInterface = outputInterfaces.get(sourceInterface.getAttribute("id"));
            if (outputInterface != null) {
                outputInterface.setAttributeNS(null, IMPLEMENTATION_REF,
                        sourceInterface.getAttribute(IMPLEMENTATION_REF));
            }
        }
    }

    /**
     * Re-inserts source item definitions missing from the output and copies the source attributes
     * (except namespace declarations) onto the ones that are present.
     */
    private static void restoreItemDefinitions(Document source, Document output) {
        // A missing item definition is deep-imported from the source and inserted. A present one
        // receives every non-namespace source attribute, replacing attributes of the same name;
        // output-only attributes are kept.
        Map<String, Element> outputItems = byId(elements(output, ITEM_DEFINITION));
        for (Element sourceItem : elements(source, ITEM_DEFINITION)) {
            Element outputItem = outputItems.get(sourceItem.getAttribute("id"));
            if (outputItem == null) {
                insertBeforeFirstProcess(output, (Element) output.importNode(sourceItem, true));
                continue;
            }
            NamedNodeMap attributes = sourceItem.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr attribute = (Attr) attributes.item(i);
                // Namespace declarations are skipped, so the output's prefix bindings on that
                // element stay as they are.
                if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attribute.getNamespaceURI())) {
                    outputItem.setAttributeNodeNS((Attr) output.importNode(attribute, true));
                }
            }
        }
    }

    /**
     * Copies `evaluatesToTypeRef` from the source counterpart onto expressions that lack it.
     */
    private static void restoreExpressionTypeReferences(Document source, Document output) {
        // Only expressions that lack `evaluatesToTypeRef` are changed; an existing value in the
        // output is never overwritten.
        Map<String, Element> sourceById = byId(elementsInAnyNamespace(source));
        for (Element expression : elementsInAnyNamespace(output)) {
            if (!BPMN_NS.equals(expression.getNamespaceURI())
                    || !EXPRESSIONS.contains(expression.getLocalName())
                    || expression.hasAttribute("evaluatesToTypeRef")) {
                continue;
            }

            // The counterpart is found by `id`, or by position under a matched ancestor; if none
            // is found, the expression is left unchanged.
            Element original = sourceCounterpart(expression, sourceById);
            if (original != null && original.hasAttribute("evaluatesToTypeRef")) {
                expression.setAttribute(
                        "evaluatesToTypeRef", original.getAttribute("evaluatesToTypeRef"));
            }
        }
    }

    /**
     * An element whose `id` exists in the source maps directly to that element. Otherwise its
     * parent is resolved recursively, and at the document node, which is not an Element, the
     * search returns null. The result is the source child at the same position among same-named
     * siblings. For example, a second `timeCycle` under a parent with a matching id gives index 1,
     * so the source parent's second `timeCycle` is returned, or null if it has only one.
     */
    private static Element sourceCounterpart(Element output, Map<String, Element> sourceById) {
        if (output.hasAttribute("id") && sourceById.containsKey(output.getAttribute("id"))) {
            return sourceById.get(output.getAttribute("id"));
        }
        if (!(output.getParentNode() instanceof Element parent)) {
            return null;
        }
        Element sourceParent = sourceCounterpart(parent, sourceById);
        if (sourceParent == null) {
            return null;
        }
        int index = 0;
        for (Node sibling = output.getPreviousSibling(); sibling != null;
                sibling = sibling.getPreviousSibling()) {
            if (sibling instanceof Element element && sameName(output, element)) {
                index++;
            }
        }
        for (Node child = sourceParent.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Post-decrement compares before decrementing, so with index 0 the first same-named
            // child is returned.
            if (child instanceof Element element && sameName(output, element) && index-- == 0) {
                return element;
            }
        }
        return null;
    }

    private static boolean sameName(Element first, Element second) {
        // Compares namespace URI and local name, not prefix, so `bpmn2:timeDate` and
        // `bpmn:timeDate` match; `Objects.equals` also accepts null names.
        return Objects.equals(first.getNamespaceURI(), second.getNamespaceURI())
                && Objects.equals(first.getLocalName(), second.getLocalName());
    }

    /**
     * Points an `evaluatesToTypeRef` that names an XML Schema type at an `itemDefinition` with that
     * `structureRef`, creating one with a namespace declaration for the prefix when the output has none.
     */
    private static void normalizeSchemaExpressionTypes(Document source, Document output) {
        // The output id map is built once and updated with each new item, so generated ids stay
        // unique within this pass.
        Map<String, Element> ids = byId(elementsInAnyNamespace(output));
        Map<String, Element> sourceById = byId(elementsInAnyNamespace(source));
        for (Element expression : elementsInAnyNamespace(output)) {
            if (!BPMN_NS.equals(expression.getNamespaceURI())
                    || !EXPRESSIONS.contains(expression.getLocalName())) {
                continue;
            }
            // `getAttribute` gives an empty string when the attribute is absent, so `indexOf`
            // returns -1. The `colon <= 0` test skips absent values, unprefixed values and values
            // starting with ':'.
            String type = expression.getAttribute("evaluatesToTypeRef");
            int colon = type.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String prefix = type.substring(0, colon);
            Element original = sourceCounterpart(expression, sourceById);
            // The prefix is resolved against the source counterpart when there is one, otherwise
            // against the output element. An unbound prefix gives null, which fails the schema
            // check.
            String namespace = original == null
                    ? expression.lookupNamespaceURI(prefix)
                    : original.lookupNamespaceURI(prefix);
            if (!XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(namespace)) {
                continue;
            }
            // Matches the full prefixed type against `structureRef`, e.g. "xs:string". The list is
            // queried again for each expression, so items created earlier in this loop are reused.
            Element item = elements(output, ITEM_DEFINITION).stream()
                    .filter(candidate -> type.equals(candidate.getAttribute("structureRef")))
                    .findFirst()
                    .orElse(null);
            if (item == null) {
                // For "xsd:int" the id is "ItemDefinition_xsd_int", then
                // "ItemDefinition_xsd_int_1", "_2" and so on while the id is taken.
                String baseId = "ItemDefinition_" + type.replace(':', '_');
                String id = baseId;
                for (int suffix = 1; ids.containsKey(id); suffix++) {
                    id = baseId + "_" + suffix;
                }
                // The new item declares the type's prefix itself, so its `structureRef` resolves
                // even when the output root does not bind that prefix.
                item = output.createElementNS(BPMN_NS, "bpmn2:itemDefinition");
                item.setAttribute("id", id);
                item.setAttribute("structureRef", type);
                item.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + prefix, namespace);
                insertBeforeFirstProcess(output, item);
                ids.put(id, item);
            }
            // The expression now refers to the item's id instead of the schema type name, whether
            // the item was found or created.
            expression.setAttribute("evaluatesToTypeRef", item.getAttribute("id"));
        }
    }

    /**
     * Inserts before the first root child element that is a `process` or is outside the BPMN
     * namespace. If there is none, `before` stays null and `insertBefore` appends at the end.
     */
    private static void insertBeforeFirstProcess(Document output, Element item) {
        Element root = output.getDocumentElement();
        Node before = null;
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element element
                    && (PROCESS.equals(element.getLocalName())
                            || !BPMN_NS.equals(element.getNamespaceURI()))) {
                before = element;
                break;
            }
        }
        root.insertBefore(item, before);
    }

    /**
     * Removes the leading `#` from references that point to an id in the same document.
     */
    private static void stripSameFilePrefixes(Document output) {
        // Ids are collected over the whole output first, so a reference is stripped only when its
        // target exists anywhere in the document; "#x" with no element `x` is left alone.
        List<Element> all = elementsInAnyNamespace(output);
        Map<String, Element> ids = byId(all);
        for (Element element : all) {
            NamedNodeMap attributes = element.getAttributes();
            for (int j = 0; j < attributes.getLength(); j++) {
                Attr attribute = (Attr) attributes.item(j);
                String value = attribute.getValue();
                if (isReference(attribute) && value.startsWith(SAME_FILE_PREFIX)
                        && ids.containsKey(value.substring(SAME_FILE_PREFIX.length()))) {
                    attribute.setValue(value.substring(SAME_FILE_PREFIX.length()));
                }
            }
        }
    }

    /** Whether the attribute holds a reference to another element. */
    private static boolean isReference(Attr attribute) {
        // Attributes created without namespace support have a null local name and never count as
        // references; otherwise names ending in "Ref", such as `sourceRef`, or those in
        // `OTHER_REFERENCES` do.
        String name = attribute.getLocalName();
        return name != null && (name.endsWith(REF_SUFFIX) || OTHER_REFERENCES.contains(name));
    }

    /**
     * Copies namespace declarations of the source root that the output root lacks, except the
     * BPMN-VP extension namespace.
     */
    private static void copyMissingNamespaces(Document source, Document output) {
        Element outputRoot = output.getDocumentElement();
        NamedNodeMap attributes = source.getDocumentElement().getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            // Copies only namespace declarations of the source root. It skips the one whose value
            // is the BPMN-VP extension namespace and any prefix the output root already declares.
            if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attribute.getNamespaceURI())
                    && !"http://bpmn-vp/bpmn/extensions".equals(attribute.getValue())
                    && !outputRoot.hasAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
                    attribute.getLocalName())) {
                // The qualified name, e.g. "xmlns:foo", is reused so the declaration keeps the
                // source prefix.
                outputRoot.setAttributeNS(
                        XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
                        attribute.getName(),
                        attribute.getValue());
            }
        }
    }

    private static List<Element> elements(Document document, String localName) {
        // Only elements in the BPMN namespace with that local name, in document order.
        return toList(document.getElementsByTagNameNS(BPMN_NS, localName));
    }

    private static List<Element> elementsInAnyNamespace(Document document) {
        // The wildcards match every element in the document, in document order.
        return toList(document.getElementsByTagNameNS("*", "*"));
    }

    /**
     * `getElementsByTagNameNS` returns a live list, so copying it keeps the loops stable while
     * elements are inserted.
     */
    private static List<Element> toList(NodeList list) {
        List<Element> result = new ArrayList<>(list.getLength());
        for (int i = 0; i < list.getLength(); i++) {
            result.add((Element) list.item(i));
        }
        return result;
    }

    /**
     * Elements without an `id` are skipped; for duplicate ids the first in document order wins,
     * because `putIfAbsent` keeps it.
     */
    private static Map<String, Element> byId(List<Element> elements) {
        Map<String, Element> byId = new HashMap<>();
        for (Element element : elements) {
            if (element.hasAttribute("id")) {
                byId.putIfAbsent(element.getAttribute("id"), element);
            }
        }
        return byId;
    }

}
