/*
 * The feature mappings: one per JSON file, and one per bpmnvp:rule embedded in a source.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featurebpmnvp;

import static id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.TestModels.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.DeriveException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test writes its input into dir and compares the reader's result with records built by the
 * TestModels helpers, relying on record equality.
 */
class MappingReadersTest {

    @TempDir
    Path dir;

    @Test
    void jsonFileGivesOneMapping() throws IOException {
        FeatureMapping mapping = new FeatureMappingLoader().read(write(dir.resolve("card.json"),
                "{\"feature\": \"Card\", \"targetBPMN\": \"order.bpmn2\", \"mappings\": ["
                        + "{\"id\": \"Task_Cash\", \"presence\": \"exclude\"},"
                        + "{\"id\": \"Task_Pay\", \"connector\": {\"option\": \"paid\", \"target\": \"Task_Ship\"}},"
                        + "{\"id\": \"Task_Ship\", \"accepts\": [\"paid\"]}]}"));

        // The JSON gives no priority, so it reads as 0, and the fields each element omits read as
        // null, matching what the helpers build.
        assertEquals(new FeatureMapping("Card", "order.bpmn2", 0, List.of(presence("Task_Cash", "exclude"),
                connector("Task_Pay", "paid", "Task_Ship"), accepts("Task_Ship", "paid"))), mapping);
        // A file with no mappings key still yields an empty list, supplied by FeatureMapping's
        // constructor.
        assertEquals(List.of(), new FeatureMappingLoader().read(write(dir.resolve("none.json"),
                "{\"feature\": \"Card\", \"priority\": 2}")).mappings());
    }

    @Test
    void jsonThatDoesNotParseNamesItsFile() throws IOException {
        // The JSON stops after a key, so Gson fails and the loader's DeriveException must carry
        // the file's path.
        Path broken = write(dir.resolve("broken.json"), "{\"feature\": ");
        DeriveException e = assertThrows(DeriveException.class, () -> new FeatureMappingLoader().read(broken));
        assertTrue(e.getMessage().contains(broken.toString()), e.getMessage());
    }

    @Test
    void eachEmbeddedRuleGivesOneMappingForItsElement() throws IOException {
        // Plain has no extensionElements and adds no mapping; the empty flows string gives no
        // flows.
        Path source = write(dir.resolve("order.bpmn2"), definitions(process("P", "task:Plain", "",
                "<bpmn2:task id=\"Task_Cash\"><bpmn2:extensionElements><bpmnvp:rule feature=\"Card\" presence=\"exclude\"/>"
                        + "</bpmn2:extensionElements></bpmn2:task><bpmn2:task id=\"Task_Pay\"><bpmn2:extensionElements>"
                        + "<bpmnvp:rule feature=\"Card\" priority=\"2\"><bpmnvp:connector option=\"paid\" target=\"Task_Ship\"/>"
                        + "<bpmnvp:accepts> due </bpmnvp:accepts></bpmnvp:rule></bpmn2:extensionElements></bpmn2:task>")));

        // Task_Cash's rule has no priority and gets 0, while Task_Pay's gets 2; Task_Pay's missing
        // presence stays null and " due " is trimmed to "due".
        assertEquals(List.of(new FeatureMapping("Card", "order.bpmn2", 0, List.of(presence("Task_Cash", "exclude"))),
                new FeatureMapping("Card", "order.bpmn2", 2, List.of(new ElementMapping("Task_Pay", null,
                        new Connector("paid", "Task_Ship"), List.of("due"))))),
                new EmbeddedMappingReader().read(source));
    }
}
