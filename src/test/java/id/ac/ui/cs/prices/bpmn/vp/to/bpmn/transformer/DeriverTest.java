/*
 * Deriver over whole projects: the example product line derived for both of its configurations,
 * then the fatal problems, the reference checks and the warnings it reports.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer;

import static id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.TestModels.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation.XmlFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test derives into folders under dir and checks the written output, the Report's warnings or
 * the DeriveException's message word for word, so any change to a message's wording must be made
 * here too.
 */
class DeriverTest {

    /**
     * This path is resolved against the working directory, so the tests run from the project
     * folder; the test that writes outputs copies this tree into dir first, which leaves the
     * example itself unchanged.
     */
    private static final Path EXAMPLE = Path.of("example");

    /**
     * JUnit gives each test method a new empty folder here, so the c.xml and project folders of
     * one test never meet those of another.
     */
    @TempDir
    Path dir;

    /**
     * Writes dir/c.xml with each given name marked manual="selected", which ConfigurationReader
     * counts as selected; every call overwrites the same file, and the expected messages name it
     * c.xml.
     */
    private Path config(String... selected) throws IOException {
        StringBuilder xml = new StringBuilder("<configuration>");
        for (String name : selected) {
            xml.append("<feature manual=\"selected\" name=\"").append(name).append("\"/>");
        }
        return write(dir.resolve("c.xml"), xml.append("</configuration>").toString());
    }

    /** A project whose one source runs S, A, X, E and carries the given rule on X. */
    private Path project(String name, String rule) throws IOException {
        Path project = dir.resolve(name);
        // The source holds S, A and E from the node list and X from the extra XML, joined by flows
        // S_A, A_X and X_E, so the rule on X decides what becomes of the middle of the path.
        write(project.resolve("src/bpmnvp/order.bpmn2"), definitions(process("P", "startEvent:S task:A endEvent:E",
                "S>A A>X X>E", "<bpmn2:task id=\"X\"><bpmn2:extensionElements>" + rule
                        + "</bpmn2:extensionElements></bpmn2:task>")));
        return project;
    }

    @Test
    void exampleProductsDifferAsTheirConfigurationsSay() throws IOException {
        Path project = dir.resolve("example");
        try (Stream<Path> files = Files.walk(EXAMPLE)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Each file keeps its path relative to example, so model.uvl and the configs
                // folder land at the same places under the copy.
                write(project.resolve(EXAMPLE.relativize(file)), Files.readString(file));
            }
        }
        Path model = project.resolve("model.uvl");
        // Both derivations write the same out/order.bpmn2, so each product's ids are read right
        // after its own derive, before the next one overwrites the file.
        Deriver.Report card = new Deriver().derive(project, model, project.resolve("configs/card-express.xml"));
        Set<String> cardIds = ids(XmlFiles.read(project.resolve("out/order.bpmn2")));
        Deriver.Report invoice = new Deriver().derive(project, model, project.resolve("configs/invoice.xml"));
        Set<String> invoiceIds = ids(XmlFiles.read(project.resolve("out/order.bpmn2")));

        assertEquals(List.of(project.resolve("out/order.bpmn2")), card.outputs());
        assertEquals(List.of(), card.warnings());
        assertEquals(List.of(), invoice.warnings());
        // The card configuration keeps only Task_PayCard of the four; the invoice configuration
        // drops it and keeps the other three.
        assertEquals(List.of(true, false, false, false), Stream.of("Task_PayCard", "Task_SendInvoice", "Task_Wrap",
                "Task_Confirm").map(cardIds::contains).toList());
        assertEquals(List.of(false, true, true, true), Stream.of("Task_PayCard", "Task_SendInvoice", "Task_Wrap",
                "Task_Confirm").map(invoiceIds::contains).toList());
    }

    @Test
    void selectionThatTheModelLacksOrThatHasNoConcreteFeatureIsFatal() throws IOException {
        Path model = EXAMPLE.resolve("model.uvl");
        DeriveException missing = assertThrows(DeriveException.class,
                () -> new Deriver().derive(EXAMPLE, model, config("Card", "Nope", "Gone")));
        // The unknown names are listed in the order the configuration gives them, and Card, which
        // the model has, is left out.
        assertEquals("Features in c.xml are not in model.uvl: Nope, Gone", missing.getMessage());
        // Shop and Payment are both in the model but abstract, so this selection passes the first
        // check and fails the second.
        DeriveException abstractOnly = assertThrows(DeriveException.class,
                () -> new Deriver().derive(EXAMPLE, model, config("Shop", "Payment")));
        assertEquals("No concrete (non-abstract) feature is selected in c.xml", abstractOnly.getMessage());
    }

    @Test
    void everyBadReferenceOfTheMappingsIsReportedAndNothingIsWritten() throws IOException {
        Path project = project("p", "<bpmnvp:rule feature=\"Ghost\"/><bpmnvp:rule feature=\"Payment\"/>");
        // Order.bpmn2 differs from the source order.bpmn2 only in case, and the expected message
        // shows that the match is case-sensitive.
        write(project.resolve("src/feature_to_bpmnvp/a.json"), "{\"feature\": \"Unknown\", \"targetBPMN\": \"Order.bpmn2\"}");
        write(project.resolve("src/feature_to_bpmnvp/b.json"), "{\"feature\": \"Shop\", \"targetBPMN\": \"order.bpmn2\"}");

        DeriveException e = assertThrows(DeriveException.class,
                () -> new Deriver().derive(project, EXAMPLE.resolve("model.uvl"), config("Card")));

        // One exception carries every problem, one per line: a.json and b.json first, each with
        // all of its problems, then the embedded rules in document order.
        assertEquals(String.join("\n",
                "a.json: targetBPMN \"Order.bpmn2\" does not match any .bpmn2 file in src/bpmnvp (available: order.bpmn2)",
                "a.json: feature \"Unknown\" is not in model.uvl",
                "b.json: feature \"Shop\" is abstract in model.uvl; map a concrete feature instead",
                "order.bpmn2: embedded rule references feature \"Ghost\" which is not in model.uvl",
                "order.bpmn2: embedded rule references abstract feature \"Payment\" in model.uvl;"
                        + " map a concrete feature instead"), e.getMessage());
        // Validation fails before anything is written, so not even the out folder is created.
        assertFalse(Files.exists(project.resolve("out")));
    }

    @Test
    void elementMappedInBothPlacesAndLegacyFolderAreWarnedOf() throws IOException {
        // The same feature Card maps X twice: as an embedded exclude and as a JSON skip.
        Path both = project("both", "<bpmnvp:rule feature=\"Card\" presence=\"exclude\"/>");
        write(both.resolve("src/feature_to_bpmnvp/card.json"), "{\"feature\": \"Card\", \"targetBPMN\": \"order.bpmn2\","
                + " \"mappings\": [{\"id\": \"X\", \"presence\": \"skip\"}]}");
        Path legacy = project("legacy", "");
        Files.createDirectories(legacy.resolve("src/feature_to_varbpmn"));
        Path model = EXAMPLE.resolve("model.uvl");

        assertEquals(List.of("order.bpmn2: feature \"Card\" on X is mapped in both the BPMN file and JSON;"
                + " using the JSON mapping"), new Deriver().derive(both, model, config("Card")).warnings());
        // Only the JSON skip took effect: X and its flows A_X and X_E are gone, and A now leads
        // straight to E through the new flow SF_SKIP_A_E, while S_A stays.
        assertEquals(Set.of("S_A", "SF_SKIP_A_E"), flows(XmlFiles.read(both.resolve("out/order.bpmn2"))).keySet());
        // The legacy project has an empty mapping folder under the old name and no rules at all,
        // so it gets both warnings, the folder warning first.
        assertEquals(List.of("Legacy mapping folder src/feature_to_varbpmn was ignored; rename it to src/feature_to_bpmnvp",
                "order.bpmn2: no mapping for the selected features; derived without variability annotations"),
                new Deriver().derive(legacy, model, config("Card")).warnings());
    }
}
