/*
 * Sorts each selected name into concrete or missing by looking it up in the model's two sets, and
 * returns both lists in selection order.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featureide;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Reads a feature selection against a feature model, producing the concrete
 * reading the derivation acts on.
 *
 * <p>A selected feature counts as concrete only when the model carries it and it
 * is not abstract. A selected feature the model does not carry is reported as
 * missing rather than treated as present. An abstract selection appears in
 * neither list.
 */
public final class FeatureSelectionResolver {

    private static final Logger LOGGER =
            Logger.getLogger(FeatureSelectionResolver.class.getName());

    /**
     * Resolves {@code configuration} against {@code model}.
     */
    public ConcreteSelection resolve(FeatureModel model, FeatureConfiguration configuration) {
        List<String> concrete = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (String name : configuration.selectedFeatures()) {
            // A name the model lacks is missing no matter what else holds; only a known,
            // non-abstract name is concrete, so an abstract one is dropped without a report.
            if (!model.features().contains(name)) {
                missing.add(name);
            } else if (!model.abstractFeatures().contains(name)) {
                // A name selected twice is added twice, since neither list is deduplicated.
                concrete.add(name);
            }
        }
        // The supplier builds the message only when FINE logging is enabled.
        LOGGER.fine(() -> "Resolved feature selection: " + concrete.size() + " concrete, "
                + missing.size() + " missing (out of "
                + configuration.selectedFeatures().size() + " selected)");
        return new ConcreteSelection(concrete, missing);
    }
}
