/*
 * DerivePipeline.validate: a clean model passes, and every check rejects its problem with the
 * pipeline's own wording, one line a problem.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation;

import static id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.TestModels.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.DeriveException;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featurebpmnvp.EmbeddedMappingReader;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featurebpmnvp.FeatureMapping;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Calls DerivePipeline.validate on small models and checks the whole DeriveException message line
 * by line. rejected writes the model, expects the exception and splits its message on newlines;
 * assertLines demands exactly the expected number of lines, each starting with "model.bpmn2: " and
 * the given prefix, so only the start of each line's wording is fixed.
 */
class ValidationTest {

    /**
     * Two participants referencing processes P and Q, for tests that need two pools.
     */
    private static final String TWO_POOLS = "<bpmn2:collaboration id=\"C\">"
            + "<bpmn2:participant id=\"Pool1\" processRef=\"P\"/><bpmn2:participant id=\"Pool2\" processRef=\"Q\"/>"
            + "</bpmn2:collaboration>";

    @TempDir
    Path dir;

    private String[] rejected(String content, FeatureMapping... mappings) throws IOException {
        Path source = write(dir.resolve("model.bpmn2"), definitions(content));
        DeriveException e = assertThrows(DeriveException.class,
                () -> new DerivePipeline().validate(source, List.of(mappings)));
        return e.getMessage().split("\n");
    }

    private static void assertLines(String[] lines, String... starts) {
        // An equal count makes any extra or missing problem fail, and the joined message is shown
        // when it does.
        assertEquals(starts.length, lines.length, String.join("\n", lines));
        for (int i = 0; i < starts.length; i++) {
            // The prefix holds only the file name, not the temporary directory.
            assertTrue(lines[i].startsWith("model.bpmn2: " + starts[i]), lines[i]);
        }
    }

    @Test
    void exampleWithItsEmbeddedRulesPasses() throws IOException {
        // The relative path resolves against the working directory, so the test must run from the
        // project root; passing means validate threw nothing for the rules embedded in the model.
        Path source = Path.of("example/src/bpmnvp/order.bpmn2");
        new DerivePipeline().validate(source, new EmbeddedMappingReader().read(source));
    }

    @Test
    void everyMappingProblemIsReportedAtOnce() throws IOException {
        // Eight problems in one mapping: a participant, a sequence flow, a start event, a skipped
        // end event, a connector from A in P to R in Q, a connector into the subprocess task In, a
        // connector on a text annotation, and an accepts option with a space.
        String[] lines = rejected(TWO_POOLS + process("P", "startEvent:S task:A task:B endEvent:E textAnnotation:Note",
                "S>A A>B B>E", "<bpmn2:subProcess id=\"Sub\"><bpmn2:task id=\"In\"/></bpmn2:subProcess>")
                + process("Q", "task:R", "", ""),
                mapping(presence("Pool1", "exclude"), presence("S_A", "exclude"), presence("S", "exclude"),
                        presence("E", "skip"), connector("A", "ok", "R"), connector("B", "ok", "In"),
                        connector("Note", "ok", "A"), accepts("B", "bad token")));

        // One line for each problem, in mapping order, so validation collects every problem
        // instead of stopping at the first.
        assertLines(lines, "Pool1 is a participant; pools carry no variability",
                "S_A is a sequence flow; sequence flows carry no variability",
                "S is a start event; a start or end event cannot be excluded or skipped",
                "E is an end event;",
                "connector on A targets R in another pool; a connector must stay inside one pool",
                "connector on B targets In in another subprocess/container",
                "Note is a textAnnotation; connectors can only be declared on flow nodes",
                "B: accepts option \"bad token\" must contain only ASCII letters, digits, '.', '_', or '-'");
    }

    @Test
    void unsupportedElementsAreRejectedBeforeTheMappings() throws IOException {
        // The callActivity has no id and is reported as "<unnamed-1>"; only the two
        // unsupported-element lines are expected, so the mapping on P adds no line here.
        assertLines(rejected(process("P", "task:A boundaryEvent:BE", "", "<bpmn2:callActivity/>"),
                        mapping(presence("P", "exclude"))),
                "BE is a boundaryEvent, which is not supported by BPMN-VP derivation",
                "<unnamed-1> is a callActivity, which is not supported");
    }

    @Test
    void fragmentMustLieInOnePoolAndBeConnected() throws IOException {
        String group = "<bpmn2:group id=\"G\"/>";
        // The group's 500 by 500 bounds cover A at 10,10 in Pool1 and R at 10,300 in Pool2.
        assertLines(rejected(TWO_POOLS + process("P", "task:A", "", group) + process("Q", "task:R", "", "")
                        + diagram("G@0,0,500,500 A@10,10,10,10 R@10,300,10,10")),
                "process fragment G spans pools Pool1, Pool2; a process fragment must lie inside one pool");
        // B at 200,10 lies outside the 100-wide group, so the members A and C are joined only
        // through B and split into 2 parts.
        assertLines(rejected(process("P", "task:A task:B task:C", "A>B B>C", group)
                        + diagram("G@0,0,100,100 A@10,10,10,10 B@200,10,10,10 C@50,10,10,10")),
                "process fragment G is not connected; its members split into 2 unconnected parts: [A], [C]");
    }
}
