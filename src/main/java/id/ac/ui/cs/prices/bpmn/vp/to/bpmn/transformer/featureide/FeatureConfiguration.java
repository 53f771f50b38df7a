/*
 * Wraps the names a caller selected as one unmodifiable list.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featureide;

import java.util.List;

/**
 * A feature selection to derive a product from: the names a caller selected. A
 * name need not belong to the model; {@link FeatureSelectionResolver} reports the
 * ones that do not.
 *
 * @param selectedFeatures the names to derive the product for
 */
public record FeatureConfiguration(List<String> selectedFeatures) {

    public FeatureConfiguration {
        // Null becomes an empty list, which the resolver turns into two empty lists.
        selectedFeatures = selectedFeatures == null ? List.of() : List.copyOf(selectedFeatures);
    }
}
