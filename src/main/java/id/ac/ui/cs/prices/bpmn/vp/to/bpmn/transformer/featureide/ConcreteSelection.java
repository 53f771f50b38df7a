/*
 * Carries a resolved selection as two unmodifiable lists, each in the order the names were given.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featureide;

import java.util.List;

/**
 * The concrete reading of a feature selection: the selected features that name a
 * feature that exists in the model and is not abstract, and the selected features
 * that name no feature in the model.
 *
 * @param concreteFeatures the selected features the derivation treats as present
 * @param missingFeatures  the selected features that are not in the model
 */
public record ConcreteSelection(List<String> concreteFeatures, List<String> missingFeatures) {

    public ConcreteSelection {
        // A null list becomes empty; any other list is copied, so later changes to the caller's
        // list never reach this record.
        concreteFeatures = concreteFeatures == null ? List.of() : List.copyOf(concreteFeatures);
        missingFeatures = missingFeatures == null ? List.of() : List.copyOf(missingFeatures);
    }
}
