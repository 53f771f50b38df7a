/*
 * Reading the feature model and the configuration, and resolving the selection against the model.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featureide;

import static id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.TestModels.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.DeriveException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Checks the three feature-handling inputs: UvlModelReader turns UVL text into a FeatureModel,
 * ConfigurationReader turns configuration XML into a FeatureConfiguration, and
 * FeatureSelectionResolver combines the two into a ConcreteSelection. Each test writes its input
 * into the per-test temporary directory with TestModels.write and reads it back through the reader
 * under test, so the readers run on real files. The last test checks that a parse failure surfaces
 * as a DeriveException whose message starts with the file's path.
 */
class FeatureSelectionTest {

    @TempDir
    Path dir;

    @Test
    void uvlGivesQuotedAndBareNamesAndBothWaysOfWritingAbstract() throws IOException {
        // The text opens with a byte order mark, a line comment that mentions abstract and a
        // quoted name, and a namespace line with a block comment, and none of these may yield
        // features; Card uses {abstract false, cost 3} and "Gift Wrap" {abstract true}, so the
        // keyword form and both attribute values are covered.
        FeatureModel model = new UvlModelReader().read(write(dir.resolve("m.uvl"),
                "\ufeff// abstract Card, see \"Old Notes\"\nnamespace Shop.Web /* web */\n"
                + "features\n    Shop {abstract}\n        mandatory\n            abstract \"Pay Now\"\n"
                + "            Card {abstract false, cost 3}\n        optional\n            \"Gift Wrap\" {abstract true}\n"
                + "            Express\nconstraints\n    Express => Card\n"));

        // List.copyOf keeps the iteration order, so this compares order as well as content: quoted
        // names come out before bare ones here.
        assertEquals(List.of("Pay Now", "Gift Wrap", "Shop", "Card", "Express"), List.copyOf(model.features()));
        // Shop is abstract through {abstract}, "Pay Now" through the leading keyword and "Gift
        // Wrap" through abstract true, while Card's abstract false keeps it out.
        assertEquals(List.of("Shop", "Pay Now", "Gift Wrap"), List.copyOf(model.abstractFeatures()));
        assertEquals(List.of("Card", "Express"), List.copyOf(model.concreteFeatures()));
    }

    @Test
    void configurationSelectsManualAndAutomaticSelectionsAndTheResolverSplitsThem() throws IOException {
        // Shop and Lost are selected automatically and Card manually; Cash is manually unselected
        // and Express carries neither attribute, so both stay out.
        FeatureConfiguration configuration = new ConfigurationReader().read(write(dir.resolve("c.xml"),
                "<configuration><feature automatic=\"selected\" name=\"Shop\"/><feature manual=\"selected\" name=\"Card\"/>"
                        + "<feature manual=\"unselected\" name=\"Cash\"/><feature automatic=\"selected\" name=\"Lost\"/>"
                        + "<feature name=\"Express\"/></configuration>"));
        // Lost is kept although no model knows it, because the reader checks names against
        // nothing.
        assertEquals(List.of("Shop", "Card", "Lost"), configuration.selectedFeatures());

        FeatureModel model = new FeatureModel(
                new LinkedHashSet<>(List.of("Shop", "Card", "Cash")), Set.of("Shop"));
        // Shop is dropped as abstract, Card is kept as concrete, and Lost is reported missing
        // because the model lacks it; Cash was never selected, so it appears in neither list.
        ConcreteSelection selection = new FeatureSelectionResolver().resolve(model, configuration);
        assertEquals(List.of("Card"), selection.concreteFeatures());
        assertEquals(List.of("Lost"), selection.missingFeatures());
    }

    @Test
    void configurationThatIsNotWellFormedNamesItsFile() throws IOException {
        // The unclosed elements make the XML parser fail.
        Path broken = write(dir.resolve("broken.xml"), "<configuration><feature>");
        DeriveException e = assertThrows(DeriveException.class, () -> new ConfigurationReader().read(broken));
        // The message is passed as the failure text, so a mismatch shows the actual wording.
        assertTrue(e.getMessage().startsWith(broken + " is not well-formed XML"), e.getMessage());
    }
}
