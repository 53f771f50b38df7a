/*
 * The rules of one feature for one BPMN-VP file, read either from a JSON mapping file or from the
 * bpmnvp:rule tags embedded in the file itself.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featurebpmnvp;

import java.util.List;

/**
 * One feature's mapping onto the elements of one BPMN-VP file.
 *
 * @param feature    the feature the rules belong to
 * @param targetBPMN the file name of the BPMN-VP source the rules apply to
 * @param priority   higher priorities are applied first
 * @param mappings   the element rules, in file order
 */
public record FeatureMapping(String feature, String targetBPMN, int priority, List<ElementMapping> mappings) {

    public FeatureMapping {
        // A null list becomes empty, so callers can always iterate the element rules.
        mappings = mappings == null ? List.of() : List.copyOf(mappings);
    }
}
