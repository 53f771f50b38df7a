/*
 * Holds the model's feature names and abstract names as unmodifiable insertion-ordered sets, and
 * derives the concrete names from them on each call.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featureide;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The feature model read from a featureide UVL file: every feature name and the
 * subset marked abstract. The model enumerates the feature names a configuration
 * may select from; {@link FeatureSelectionResolver} reads a selection against it.
 *
 * <p>Immutable. Both name sets preserve first-seen file order.
 */
public record FeatureModel(Set<String> features, Set<String> abstractFeatures) {

    public FeatureModel {
        features = orderedCopy(features);
        abstractFeatures = orderedCopy(abstractFeatures);
    }

    /** The names a product may actually contain: every feature except the abstract ones. */
    public Set<String> concreteFeatures() {
        // Copying into a LinkedHashSet keeps model order; for features {Root, Pay, Card} with Root
        // abstract, removing the abstract names leaves {Pay, Card}.
        Set<String> result = new LinkedHashSet<>(features);
        result.removeAll(abstractFeatures);
        return Collections.unmodifiableSet(result);
    }

    /**
     * Null becomes an empty set, so neither accessor ever returns null.
     */
    private static Set<String> orderedCopy(Set<String> names) {
        return names == null ? Set.of()
                : Collections.unmodifiableSet(new LinkedHashSet<>(names));
    }
}
