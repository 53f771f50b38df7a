/*
 * Reads one JSON mapping file into a FeatureMapping with Gson. The JSON keys are the record
 * components; an absent priority reads as 0 and absent element fields as null.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featurebpmnvp;

import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.DeriveException;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Loads the external feature mappings of {@code src/feature_to_bpmnvp}.
 *
 * <pre>
 * {"feature": "Card", "targetBPMN": "order.bpmn2", "priority": 1,
 *  "mappings": [{"id": "Task_Cash", "presence": "exclude"},
 *               {"id": "Task_Pay", "connector": {"option": "paid", "target": "Task_Ship"}},
 *               {"id": "Task_Ship", "accepts": ["paid"]}]}
 * </pre>
 */
public final class FeatureMappingLoader {

    private final Gson gson = new Gson();

    /**
     * Reads the mapping in {@code file}.
     *
     * @throws DeriveException naming the file when it cannot be read or parsed
     */
    public FeatureMapping read(Path file) throws IOException {
        FeatureMapping mapping;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            mapping = gson.fromJson(reader, FeatureMapping.class);
        } catch (JsonParseException | IOException e) {
            throw new DeriveException("Cannot read feature mapping " + file + ": " + e.getMessage());
        }
        // Gson returns null for a file that holds no JSON value at all.
        if (mapping == null) {
            throw new DeriveException("Feature mapping " + file + " is empty");
        }
        return mapping;
    }
}
