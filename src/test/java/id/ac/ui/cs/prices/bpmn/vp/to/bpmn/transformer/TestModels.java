/*
 * Builds the small BPMN documents and mappings that the tests derive, check and repair, and reads
 * derived documents back as ids and flows.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer;

import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featurebpmnvp.Connector;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featurebpmnvp.ElementMapping;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featurebpmnvp.FeatureMapping;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builders that return XML strings for the tests to write, helpers that build the same records the
 * readers produce, and readers that reduce a derived Document to ids, flows and drawn elements for
 * comparison.
 */
public final class TestModels {

    /**
     * Matching on this namespace URI with getElementsByTagNameNS finds the model elements whatever
     * prefix a file uses.
     */
    public static final String BPMN = "http://www.omg.org/spec/BPMN/20100524/MODEL";

    private TestModels() {
    }

    /** A definitions element around the content, declaring every prefix the tests use. */
    public static String definitions(String content) {
        // Every fragment passed in may use the bpmn2, bpmndi, dc, bpmnvp and xsi prefixes, because
        // a namespace-aware parse rejects an undeclared prefix.
        return "<bpmn2:definitions xmlns:bpmn2=\"" + BPMN + "\" xmlns:bpmndi=\"http://www.omg.org/spec/BPMN/20100524/DI\""
                + " xmlns:dc=\"http://www.omg.org/spec/DD/20100524/DC\" xmlns:bpmnvp=\"http://bpmn-vp/bpmn/extensions\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" id=\"Defs\">" + content
                + "</bpmn2:definitions>";
    }

    /** A process of nodes "kind:id", sequence flows "source>target" (with id source_target) and more XML. */
    public static String process(String id, String nodes, String flows, String more) {
        StringBuilder xml = new StringBuilder("<bpmn2:process id=\"" + id + "\">");
        // Nodes are separated by single spaces, and "task:A" becomes <bpmn2:task id="A"/>; the
        // list needs at least one such pair, since an empty string splits into one part with no id
        // after the colon.
        for (String node : nodes.split(" ")) {
            String[] kindAndId = node.split(":");
            xml.append("<bpmn2:").append(kindAndId[0]).append(" id=\"").append(kindAndId[1]).append("\"/>");
        }
        for (String flow : flows.split(" ")) {
            // An empty flows string splits into a single empty entry, which is skipped here, so ""
            // gives a process with no flows.
            if (flow.isEmpty()) {
                continue;
            }
            // "S>A" becomes a flow with id S_A, sourceRef S and targetRef A.
            String[] ends = flow.split(">");
            xml.append("<bpmn2:sequenceFlow id=\"").append(ends[0]).append('_').append(ends[1])
                    .append("\" sourceRef=\"").append(ends[0]).append("\" targetRef=\"").append(ends[1]).append("\"/>");
        }
        return xml.append(more).append("</bpmn2:process>").toString();
    }

    /** A diagram with a shape for each "id@x,y,width,height" and an edge for each other id. */
    public static String diagram(String elements) {
        StringBuilder xml = new StringBuilder("<bpmndi:BPMNDiagram><bpmndi:BPMNPlane>");
        for (String element : elements.split(" ")) {
            String[] idAndBounds = element.split("@");
            // An entry without @ is an edge; "Task_A@10,20,100,80" becomes a shape whose Bounds
            // has x 10, y 20, width 100 and height 80.
            if (idAndBounds.length == 1) {
                xml.append("<bpmndi:BPMNEdge bpmnElement=\"").append(element).append("\"/>");
                continue;
            }
            String[] b = idAndBounds[1].split(",");
            xml.append("<bpmndi:BPMNShape bpmnElement=\"").append(idAndBounds[0]).append("\"><dc:Bounds x=\"")
                    .append(b[0]).append("\" y=\"").append(b[1]).append("\" width=\"").append(b[2])
                    .append("\" height=\"").append(b[3]).append("\"/></bpmndi:BPMNShape>");
        }
        return xml.append("</bpmndi:BPMNPlane></bpmndi:BPMNDiagram>").toString();
    }

    public static Path write(Path file, String content) throws IOException {
        // The path is made absolute first because a bare file name has no parent; the written path
        // is returned so a caller can pass it straight on.
        Files.createDirectories(file.toAbsolutePath().getParent());
        return Files.writeString(file, content);
    }

    /** One feature's mapping of the given elements. */
    public static FeatureMapping mapping(ElementMapping... elements) {
        // The feature is always F, the target model.bpmn2 and the priority 0; only the element
        // rules vary.
        return new FeatureMapping("F", "model.bpmn2", 0, List.of(elements));
    }

    public static ElementMapping presence(String id, String presence) {
        // The components left null here are also null in what the readers produce for an absent
        // field, so records built with these helpers compare equal to read ones.
        return new ElementMapping(id, presence, null, null);
    }

    public static ElementMapping connector(String id, String option, String target) {
        return new ElementMapping(id, null, new Connector(option, target), null);
    }

    public static ElementMapping accepts(String id, String... options) {
        return new ElementMapping(id, null, null, List.of(options));
    }

    /** Every id in the document, sorted. */
    public static Set<String> ids(Document document) {
        // A TreeSet keeps the ids sorted and drops duplicates; only elements in the BPMN model
        // namespace are visited, so diagram shapes and edges add no ids.
        Set<String> ids = new TreeSet<>();
        for (Element element : elements(document, "*")) {
            if (element.hasAttribute("id")) {
                ids.add(element.getAttribute("id"));
            }
        }
        return ids;
    }

    /** Each sequence flow's id with its "source>target". */
    public static Map<String, String> flows(Document document) {
        // Entries are keyed by flow id in document order, each value written as "source>target",
        // e.g. S_A to "S>A".
        Map<String, String> flows = new LinkedHashMap<>();
        for (Element flow : elements(document, "sequenceFlow")) {
            flows.put(flow.getAttribute("id"), flow.getAttribute("sourceRef") + ">" + flow.getAttribute("targetRef"));
        }
        return flows;
    }

    /** The bpmnElement of every diagram shape and edge. */
    public static Set<String> drawn(Document document) {
        Set<String> drawn = new TreeSet<>();
        // The wildcard also matches BPMNDiagram and BPMNPlane, which have no bpmnElement and so
        // add an empty string, removed below.
        NodeList shapes = document.getElementsByTagNameNS("http://www.omg.org/spec/BPMN/20100524/DI", "*");
        for (int i = 0; i < shapes.getLength(); i++) {
            drawn.add(((Element) shapes.item(i)).getAttribute("bpmnElement"));
        }
        drawn.remove("");
        return drawn;
    }

    public static List<Element> elements(Document document, String localName) {
        NodeList nodes = document.getElementsByTagNameNS(BPMN, localName);
        // Copies the live NodeList into a List so callers can use a for-each loop.
        return java.util.stream.IntStream.range(0, nodes.getLength()).mapToObj(i -> (Element) nodes.item(i)).toList();
    }
}
