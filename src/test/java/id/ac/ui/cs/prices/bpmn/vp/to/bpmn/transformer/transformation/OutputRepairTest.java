/*
 * OutputRepair restores in a derived file what the derivation lost of its source.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation;

import static id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.TestModels.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds a source whose root declares tns and xs, with an item definition, an interface with
 * implementationRef and typed conditions, then an output that lacks all of these and has a
 * "#"-prefixed reference. OutputRepair.repair rewrites the output in place from the source, and
 * the test reads it back to check each restored piece.
 */
class OutputRepairTest {

    @TempDir
    Path dir;

    @Test
    void restoresWhatTheDerivationLost() throws IOException {
        Path source = write(dir.resolve("source.bpmn2"), definitions(
                "<bpmn2:itemDefinition id=\"Item\" structureRef=\"xs:string\"/>"
                + "<bpmn2:interface id=\"I\" implementationRef=\"tns:Impl\"/><bpmn2:process id=\"P\">"
                + "<bpmn2:sequenceFlow id=\"F\"><bpmn2:conditionExpression id=\"Cond\" evaluatesToTypeRef=\"Item\"/>"
                + "</bpmn2:sequenceFlow><bpmn2:sequenceFlow id=\"F2\"><bpmn2:conditionExpression/>"
                + "<bpmn2:conditionExpression evaluatesToTypeRef=\"xs:int\"/></bpmn2:sequenceFlow></bpmn2:process>")
                .replace(" id=\"Defs\"", " id=\"Defs\" xmlns:tns=\"urn:tns\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\""));
        // Only the bpmn2 namespace is declared here, so every other declaration found later had to
        // be copied back.
        Path output = write(dir.resolve("output.bpmn2"), "<bpmn2:definitions xmlns:bpmn2=\"" + BPMN + "\">"
                + "<bpmn2:interface id=\"I\"/><bpmn2:process id=\"P\"><bpmn2:task id=\"A\"/>"
                + "<bpmn2:sequenceFlow id=\"F\" sourceRef=\"#A\" targetRef=\"#Gone\"><bpmn2:conditionExpression id=\"Cond\"/>"
                + "</bpmn2:sequenceFlow><bpmn2:sequenceFlow id=\"F2\"><bpmn2:conditionExpression/>"
                + "<bpmn2:conditionExpression/></bpmn2:sequenceFlow></bpmn2:process></bpmn2:definitions>");

        new OutputRepair().repair(source, output);

        Document repaired = XmlFiles.read(output);
        List<Element> items = elements(repaired, "itemDefinition");
        // Item is copied from the source, and the bare type xs:int used by F2's second condition
        // gets a generated definition whose id joins ItemDefinition with the prefix and local
        // name.
        assertEquals(List.of("Item", "ItemDefinition_xs_int"), items.stream().map(e -> e.getAttribute("id")).toList());
        assertEquals("xs:int", items.get(1).getAttribute("structureRef"));
        // The item definitions are inserted directly after the interface.
        assertEquals("interface", ((Element) items.get(0).getPreviousSibling()).getLocalName());
        assertEquals("tns:Impl", elements(repaired, "interface").get(0).getAttribute("implementationRef"));
        // Conditions are matched by position within their flow: F2's first, untyped condition
        // stays empty, while its second now references the generated definition instead of xs:int.
        assertEquals(List.of("Item", "", "ItemDefinition_xs_int"), elements(repaired, "conditionExpression").stream()
                .map(e -> e.getAttribute("evaluatesToTypeRef")).toList());
        Element flow = elements(repaired, "sequenceFlow").get(0);
        // The "#" is stripped from "#A" because A exists, while "#Gone" stays as written since no
        // element has that id.
        assertEquals("A", flow.getAttribute("sourceRef"));
        assertEquals("#Gone", flow.getAttribute("targetRef"));
        Element root = repaired.getDocumentElement();
        // The tns declaration returns from the source, but the bpmnvp one is not brought back.
        assertEquals("urn:tns", root.getAttribute("xmlns:tns"));
        assertFalse(root.hasAttribute("xmlns:bpmnvp"));
    }
}
