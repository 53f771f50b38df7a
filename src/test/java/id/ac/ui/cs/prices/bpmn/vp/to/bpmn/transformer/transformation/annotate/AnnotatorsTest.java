/*
 * The annotators: VariabilityAnnotator writes the merged tags of the mappings and reports unknown
 * ids; ProcessFragmentMembershipAnnotator tags the nodes drawn inside a group.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation.annotate;

import static id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.TestModels.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featurebpmnvp.Connector;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featurebpmnvp.ElementMapping;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation.XmlFiles;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Runs both annotators directly on a DOM read from a written model. The tags helper turns each
 * bpmnvp element under a model element into "name=text" or, for connectors, "name=option>target",
 * so one list comparison checks which tags exist, their order and their values.
 */
class AnnotatorsTest {

    @TempDir
    Path dir;

    private Document read(String content) throws IOException {
        return XmlFiles.read(write(dir.resolve("model.bpmn2"), definitions(content)));
    }

    /** The tags on the element with that id, as "name=text" or "name=option>target". */
    private static List<String> tags(Document document, String id) {
        // The index maps ids to model elements, so lookup works at any depth.
        Element element = ExtensionElements.indexModelElements(document).get(id);
        return ExtensionElements.elements(element, "http://bpmn-vp/bpmn/extensions", "*").stream()
                .map(tag -> tag.getLocalName() + "=" + (tag.hasAttribute("option")
                        ? tag.getAttribute("option") + ">" + tag.getAttribute("target") : tag.getTextContent()))
                .toList();
    }

    @Test
    void variabilityTagsReplaceTheOldOnesAndLaterMappingsOverrideOnlyWhatTheyGive() throws IOException {
        // A already carries presence skip and a rule on F, C only a rule on G, and B nothing.
        Document document = read(process("P", "task:B", "", "<bpmn2:task id=\"A\"><bpmn2:extensionElements>"
                + "<bpmnvp:presence>skip</bpmnvp:presence><bpmnvp:rule feature=\"F\"/></bpmn2:extensionElements>"
                + "</bpmn2:task><bpmn2:task id=\"C\"><bpmn2:extensionElements><bpmnvp:rule feature=\"G\"/>"
                + "</bpmn2:extensionElements></bpmn2:task>"));

        // The first mapping sets A to exclude with connector ok>B and names the unknown Gone; the
        // second gives A a blank presence, connector late>B and accepts x.
        List<String> unknown = new VariabilityAnnotator().annotate(document, List.of(
                mapping(new ElementMapping("A", "exclude", new Connector("ok", "B"), null), presence("Gone", "skip")),
                mapping(new ElementMapping("A", " ", new Connector("late", "B"), List.of("x")))));

        assertEquals(List.of("Gone"), unknown);
        // The blank presence does not override exclude, the later connector replaces the earlier
        // one, and A's old rule is dropped.
        assertEquals(List.of("presence=exclude", "connector=late>B", "accepts=x"), tags(document, "A"));
        // No mapping names C, yet its old rule is removed too.
        assertEquals(List.of(), tags(document, "C"));
        assertEquals(1, elements(document, "extensionElements").size(), "C's emptied container goes");
    }

    @Test
    void fragmentMembersAreTheFlowNodesDrawnInsideTheGroup() throws IOException {
        // G1 at 0,0,100,100 contains A exactly, Sub and the nested In, while B at 50,50 with width
        // 60 reaches 110 and sticks out; G2 is far from every node, and B carries an old fragment
        // tag.
        Document document = read(process("P", "task:A group:G1 group:G2", "",
                "<bpmn2:task id=\"B\"><bpmn2:extensionElements><bpmnvp:processFragment>Old</bpmnvp:processFragment>"
                        + "</bpmn2:extensionElements></bpmn2:task>"
                        + "<bpmn2:subProcess id=\"Sub\"><bpmn2:task id=\"In\"/></bpmn2:subProcess>")
                + diagram("G1@0,0,100,100 A@0,0,100,20 B@50,50,60,10 Sub@10,30,50,50 In@20,40,10,10 G2@500,0,9,9"));

        Map<String, List<String>> members = new ProcessFragmentMembershipAnnotator().annotate(document);

        // In counts although it sits inside Sub, and the empty G2 still appears with no members.
        assertEquals(Map.of("G1", List.of("A", "Sub", "In"), "G2", List.of()), members);
        assertEquals(List.of("processFragment=G1"), tags(document, "A"));
        // B's old fragment tag is removed since B lies in no group.
        assertEquals(List.of(), tags(document, "B"));
    }
}
