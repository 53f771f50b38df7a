/*
 * Reads a FeatureIDE XML configuration into the names it selects, in file order. A feature counts
 * as selected when the user selected it (manual) or FeatureIDE derived it (automatic).
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featureide;

import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation.XmlFiles;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a configuration such as
 *
 * <pre>
 * &lt;configuration&gt;
 *   &lt;feature automatic="selected" name="Shop"/&gt;
 *   &lt;feature manual="selected" name="Card"/&gt;
 *   &lt;feature manual="unselected" name="Cash"/&gt;
 * &lt;/configuration&gt;
 * </pre>
 */
public final class ConfigurationReader {

    private static final String SELECTED = "selected";

    public FeatureConfiguration read(Path path) throws IOException {
        NodeList features = XmlFiles.read(path).getElementsByTagName("feature");
        List<String> selected = new ArrayList<>();
        for (int i = 0; i < features.getLength(); i++) {
            Element feature = (Element) features.item(i);
            if (SELECTED.equals(feature.getAttribute("manual"))
                    || SELECTED.equals(feature.getAttribute("automatic"))) {
                selected.add(feature.getAttribute("name"));
            }
        }
        return new FeatureConfiguration(selected);
    }
}
