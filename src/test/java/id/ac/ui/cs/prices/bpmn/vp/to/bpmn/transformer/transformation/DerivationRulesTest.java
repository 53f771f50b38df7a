/*
 * The derivation rules, each checked once through DerivePipeline.derive on a small model: what is
 * excluded or skipped goes, skipped nodes are bypassed, connectors fill nodes left without a flow,
 * and gateways left with one way in and out are dropped.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation;

import static id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.TestModels.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featurebpmnvp.FeatureMapping;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * Runs DerivePipeline.derive through the derive helper, which wraps the content in definitions,
 * writes it, derives into a fresh output path, keeps the Result for the test to inspect its
 * reports and returns the output parsed as DOM. Assertions read the product through TestModels
 * helpers: flows maps each sequence flow id to "source>target", ids lists element ids and drawn
 * lists the diagram elements left. Each test combines several mappings on one small process so
 * that one rule's effect on the others is visible too.
 */
class DerivationRulesTest {

    @TempDir
    Path dir;

    /**
     * Set by derive and read by the same test; JUnit creates a new instance for each test method,
     * so no result carries over between tests.
     */
    private DerivePipeline.Result result;

    private Document derive(String content, FeatureMapping... mappings) throws IOException {
        // The out subdirectory is created by nothing in this class, so derive has to write into a
        // directory that does not yet exist.
        Path output = dir.resolve("out/model.bpmn2");
        result = new DerivePipeline().derive(write(dir.resolve("model.bpmn2"), definitions(content)),
                List.of(mappings), output);
        // Checked on every derivation, so each test also proves that the annotations are stripped.
        assertFalse(Files.readString(output).contains("bpmnvp"), "no bpmnvp tag or namespace is left");
        return XmlFiles.read(output);
    }

    @Test
    void excludedTaskGoesWithItsFlowsShapeAndMessagesAndItsPredecessorFollowsConnectors() throws IOException {
        // X and Y are excluded and T between them is skipped, so the chain A>X>T>Y>B loses its
        // middle; A's connector points at T and T's at B, both accepting "ok"; message flow M
        // leaves X for R in the other pool, and Nope names no element.
        Document out = derive("<bpmn2:collaboration id=\"C\"><bpmn2:participant id=\"Pool1\" processRef=\"P\"/>"
                + "<bpmn2:participant id=\"Pool2\" processRef=\"Q\"/>"
                + "<bpmn2:messageFlow id=\"M\" sourceRef=\"X\" targetRef=\"R\"/></bpmn2:collaboration>"
                + process("P", "startEvent:S task:A task:X task:T task:Y task:B endEvent:E", "S>A A>X X>T T>Y Y>B B>E", "")
                + process("Q", "task:R", "", "") + diagram("X@0,0,10,10 A_X A@20,0,10,10"),
                mapping(presence("X", "exclude"), presence("T", "skip"), presence("Y", "exclude"),
                        connector("A", "ok", "T"), accepts("T", "ok"), connector("T", "ok", "B"), accepts("B", "ok"),
                        presence("Nope", "exclude")));

        // A lost its only outgoing flow with X and its connector ends up as the flow SF_CONN_A_B
        // to B; no bypass flow appears for T, whose incoming flow went with X.
        assertEquals(Map.of("S_A", "S>A", "SF_CONN_A_B", "A>B", "B_E", "B>E"), flows(out));
        assertFalse(ids(out).contains("X") || ids(out).contains("T") || ids(out).contains("M"));
        // The shape of X and the edge A_X go with their elements, leaving only A's shape.
        assertEquals(List.of("A"), List.copyOf(drawn(out)));
        // R survives, but the message flow that reached it from X is gone, so it is reported.
        assertEquals(List.of("R"), result.lostMessageTargets());
        assertEquals(List.of("Nope"), result.unknownIds());
    }

    @Test
    void skippedTaskAndSkippedFragmentAreBypassed() throws IOException {
        // T is skipped and its incoming flow A_T carries a name and a condition; the group Grp is
        // skipped as well, and it is drawn around C and D but not B.
        Document out = derive(process("P", "startEvent:S task:A task:T task:B task:C task:D endEvent:E",
                "S>A T>B B>C C>D D>E", "<bpmn2:sequenceFlow id=\"A_T\" name=\"go\" sourceRef=\"A\" targetRef=\"T\">"
                        + "<bpmn2:conditionExpression xsi:type=\"bpmn2:tFormalExpression\">ok</bpmn2:conditionExpression>"
                        + "</bpmn2:sequenceFlow><bpmn2:group id=\"Grp\"/>")
                + diagram("Grp@100,0,100,100 C@110,10,20,20 D@150,10,20,20 B@0,0,20,20"),
                mapping(presence("T", "skip"), presence("Grp", "skip")));

        // Two bypasses result, A to B around T and B to E around the fragment C, D, each named
        // SF_SKIP_ plus its source and target.
        assertEquals(Map.of("S_A", "S>A", "SF_SKIP_A_B", "A>B", "SF_SKIP_B_E", "B>E"), flows(out));
        var bypass = elements(out, "sequenceFlow").stream()
                .filter(flow -> flow.getAttribute("id").equals("SF_SKIP_A_B")).findFirst().orElseThrow();
        // The bypass takes the name and condition of the flow that entered the skipped task, "go"
        // and "ok" here.
        assertEquals("go", bypass.getAttribute("name"));
        assertEquals("ok", bypass.getTextContent());
        // Membership comes from the diagram bounds: C at 110,10 and D at 150,10 lie inside Grp's
        // 100,0,100,100, and B at 0,0 lies outside.
        assertEquals(Map.of("Grp", List.of("C", "D")), result.fragmentMembers());
        assertEquals(List.of("B"), List.copyOf(drawn(out)));
    }

    @Test
    void connectorIsUnusedWhileItsNodeKeepsAFlowAndUnresolvedWhenItsTargetRefusesTheOption() throws IOException {
        // N1 keeps N1>M, so its connector is never needed; excluding X cuts N2>X, and N2's
        // connector targets E, which accepts only "other".
        Document out = derive(process("P", "startEvent:S task:N1 task:M task:N2 task:X endEvent:E",
                "S>N1 N1>M M>N2 N2>X X>E", ""),
                mapping(connector("N1", "ok", "M"), accepts("M", "ok"), connector("N2", "ok", "E"),
                        accepts("E", "other"), presence("X", "exclude")));

        // X>E goes with X, so E keeps no incoming flow and N2 none outgoing.
        assertEquals(Map.of("S_N1", "S>N1", "N1_M", "N1>M", "M_N2", "M>N2"), flows(out));
        assertEquals(Map.of("N1", "M"), result.unusedConnectors());
        assertEquals(Map.of("N2", "target \"E\" does not accept option \"ok\""), result.unresolvedConnectors());
    }

    @Test
    void gatewayLeftWithOneWayInAndOneWayOutIsDropped() throws IOException {
        // Excluding B leaves exclusive gateway G with one way in (S>G) and one out (G>A); parallel
        // gateway J never had a flow from B, since B went straight to E.
        Document out = derive(process("P", "startEvent:S exclusiveGateway:G task:A task:B parallelGateway:J endEvent:E",
                "S>G G>A G>B A>J J>E B>E", "") + diagram("G@0,0,10,10 G_A S_G"),
                mapping(presence("B", "exclude")));

        // S_G keeps its id but now runs from S to A, taking over the path through the dropped
        // gateway; G>A disappears.
        assertEquals(Map.of("S_G", "S>A", "A_J", "A>J", "J_E", "J>E"), flows(out));
        // The edge S_G stays drawn while G's shape and the edge G_A go.
        assertEquals(List.of("S_G"), List.copyOf(drawn(out)));
        assertTrue(ids(out).contains("J"), "a gateway that lost no flow stays");
    }
}
