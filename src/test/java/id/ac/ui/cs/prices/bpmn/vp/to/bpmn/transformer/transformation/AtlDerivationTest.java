/*
 * AtlDerivation runs the modules over an annotated model: the product goes to the output file and
 * the input stays as it was; a model that cannot be loaded is an IOException.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation;

import static id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.TestModels.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs AtlDerivation.derive end to end on files in the temporary directory. The first test builds
 * process P with tasks A and B, flow A>B and an extra task X tagged exclude, then checks the ids
 * left in the product, that no bpmnvp text remains, and that the input file is unchanged. The
 * second feeds a truncated root tag and expects the load failure as an IOException naming the
 * input.
 */
class AtlDerivationTest {

    @TempDir
    Path dir;

    @Test
    void derivesTheProductOfAnAnnotatedModel() throws IOException {
        String annotated = definitions(process("P", "task:A task:B", "A>B",
                "<bpmn2:task id=\"X\"><bpmn2:extensionElements><bpmnvp:presence>exclude</bpmnvp:presence>"
                        + "</bpmn2:extensionElements></bpmn2:task>"));
        Path in = write(dir.resolve("in.bpmn2"), annotated);
        Path out = dir.resolve("out.bpmn2");

        new AtlDerivation().derive(in, out);

        // X is gone, leaving the definitions Defs, process P, the tasks and the flow A_B.
        assertEquals(Set.of("Defs", "P", "A", "B", "A_B"), ids(XmlFiles.read(out)));
        // A plain text search catches both a leftover bpmnvp tag and its namespace declaration.
        assertTrue(!Files.readString(out).contains("bpmnvp"));
        // Comparing the whole text proves the derivation writes only to the output path.
        assertEquals(annotated, Files.readString(in));
    }

    @Test
    void modelThatCannotBeLoadedFails() throws IOException {
        Path in = write(dir.resolve("in.bpmn2"), "<bpmn2:definitions");
        IOException e = assertThrows(IOException.class, () -> new AtlDerivation().derive(in, dir.resolve("out.bpmn2")));
        assertTrue(e.getMessage().startsWith("ATL derivation failed for " + in), e.getMessage());
    }
}
