/*
 * Checks and derives a BPMN-VP product model. `validate` and `derive` read the source XML into a
 * DOM and run the same ordered checks: unsupported elements first, then mappings sorted by
 * descending priority, then process fragments. Any failed check throws a `DeriveException`, one
 * problem per line. `derive` also annotates variability and fragment membership in memory and
 * writes the annotated document to a temporary file for ATL. It then repairs the ATL output
 * against the source and returns diagnostics that compare the source, annotated and derived
 * models. All collaborators are fields, created once per pipeline instance and reused by every
 * call.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation;

import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.DeriveException;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featurebpmnvp.FeatureMapping;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation.annotate.ConnectorValidator;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation.annotate.EventPresenceValidator;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation.annotate.PoolValidator;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation.annotate.ProcessFragmentConnectivityValidator;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation.annotate.ProcessFragmentMembershipAnnotator;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation.annotate.SequenceFlowPresenceValidator;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation.annotate.UnsupportedElementValidator;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation.annotate.VariabilityAnnotator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.w3c.dom.Document;

/**
 * End-to-end derivation workflow.
 *
 * <p>{@link #derive} annotates a copy of the input model, invokes ATL, and repairs the derived
 * output. Static validation is available separately through {@link #validate}.
 */
public final class DerivePipeline {

    /**
     * Result model for DerivePipeline.
     *
     * @param unknownIds identifiers reported as unknown during variability annotation
     * @param fragmentMembers process fragments and their members
     * @param lostMessageTargets message targets reported as lost in the derived model
     * @param unusedConnectors connectors reported as unused in the derived model
     * @param unresolvedConnectors connectors reported as unresolved in the derived model
     */
    public record Result(List<String> unknownIds, Map<String, List<String>> fragmentMembers,
            List<String> lostMessageTargets,
            Map<String, String> unusedConnectors, Map<String, String> unresolvedConnectors) {

        /**
         * Convenience constructor for results that carry no unresolved connectors; it fills that
         * component with an empty immutable map.
         */
        public Result(List<String> unknownIds, Map<String, List<String>> fragmentMembers,
                List<String> lostMessageTargets,
                Map<String, String> unusedConnectors) {
            this(unknownIds, fragmentMembers, lostMessageTargets, unusedConnectors, Map.of());
        }
    }

    private static final Logger LOGGER = Logger.getLogger(DerivePipeline.class.getName());
    private final VariabilityAnnotator variabilityAnnotator = new VariabilityAnnotator();
    private final ProcessFragmentMembershipAnnotator fragmentAnnotator =
            new ProcessFragmentMembershipAnnotator();
    private final ProcessFragmentConnectivityValidator fragmentValidator =
            new ProcessFragmentConnectivityValidator();
    private final PoolValidator poolValidator = new PoolValidator();
    private final EventPresenceValidator eventValidator = new EventPresenceValidator();
    private final SequenceFlowPresenceValidator sequenceFlowValidator = new SequenceFlowPresenceValidator();
    private final ConnectorValidator connectorValidator = new ConnectorValidator();
    private final UnsupportedElementValidator unsupportedElementValidator =
            new UnsupportedElementValidator();
    /**
     * ATL works on file paths, not DOM documents, so `derive` must serialize the annotated
     * document before calling it.
     */
    private final AtlDerivation atlDerivation = new AtlDerivation();
    private final OutputRepair outputRepair = new OutputRepair();

    /**
     * Validates a source model without writing any derived output.
     *
     * @param source input BPMN model
     * @throws IOException when the model cannot be read
     * @throws DeriveException when validation fails
     */
    public void validate(Path source) throws IOException {
        // Delegates with an empty mapping list, so the mapping checks still run but are given no
        // mappings.
        validate(source, List.of());
    }

    /**
     * Validates a source model against mappings without writing derived output.
     *
     * @param source input BPMN model
     * @param mappings mapping models to validate
     * @throws IOException when the model cannot be read
     * @throws DeriveException when validation fails
     */
    public void validate(Path source, List<FeatureMapping> mappings) throws IOException {
        // Start time for the final log line; the logger gets lambdas, so the message strings are
        // built only when that level is enabled.
        long startNanos = System.nanoTime();
        LOGGER.finer(() -> "Validating " + source.getFileName() + " with " + mappings.size() + " mapping(s)");
        // The model is read into memory and nothing here writes it back, so validation never
        // changes files.
        Document document = XmlFiles.read(source);
        // Unsupported elements are rejected before any other check, and each require step throws
        // on failure, so later steps never run on a model that failed an earlier one.
        requireSupportedElements(source, document);
        // Mappings are sorted the same way as in `derive`, so both entry points validate in the
        // same order.
        requireValidMappings(source, document, byPriority(mappings));
        // The returned map of fragment to member ids feeds the pool-spanning and connectivity
        // checks; any annotation it makes stays in the unsaved document.
        Map<String, List<String>> fragmentMembers = fragmentAnnotator.annotate(document);
        requireValidFragments(source, document, fragmentMembers);
        LOGGER.fine(() -> "Validation passed for " + source.getFileName()
                + " (fragments=" + fragmentMembers.size() + ") in " + elapsedMs(startNanos) + " ms");
    }

    /**
     * Validates inputs, annotates variability, runs ATL, and repairs the generated file.
     *
     * @param source input product model
     * @param mappings mapping models used for annotation and derivation
     * @param output target derived model path
     * @return derivation diagnostics
     * @throws IOException when input or output files cannot be read or written
     * @throws DeriveException when validation or derivation fails
     */
    public Result derive(Path source, List<FeatureMapping> mappings, Path output)
            throws IOException {
        // Start of the whole pipeline, used in the final timing log.
        long startNanos = System.nanoTime();
        // Higher priority first; the sort is stable, so equal priorities keep the input order.
        List<FeatureMapping> byPriority = byPriority(mappings);
        LOGGER.fine(() -> "Starting derivation pipeline for " + source.getFileName() + " ("
                + byPriority.size() + " mapping(s)) -> " + output);
        // Everything up to the temp file works on this one in-memory document, which is annotated
        // in place step by step.
        Document document = XmlFiles.read(source);
        // Both validation steps run before annotation, so a rejected model never produces a temp
        // file or output.
        requireSupportedElements(source, document);
        requireValidMappings(source, document, byPriority);
        LOGGER.finer(() -> "Mapping validation passed for " + source.getFileName());
        long annotateStart = System.nanoTime();
        // Unknown ids are not an error; they are logged and passed back in the result.
        List<String> unknownIds = variabilityAnnotator.annotate(document, byPriority);
        LOGGER.fine(() -> "Variability annotation completed for " + source.getFileName()
                + " (unknownIds=" + unknownIds.size()
                + (unknownIds.isEmpty() ? "" : ": " + String.join(", ", unknownIds)) + ") in "
                + elapsedMs(annotateStart) + " ms");
        long fragmentStart = System.nanoTime();
        // Fragment membership is computed after variability annotation on the same document, and
        // both must finish before the document is written for ATL.
        Map<String, List<String>> fragmentMembers = fragmentAnnotator.annotate(document);
        requireValidFragments(source, document, fragmentMembers);
        LOGGER.fine(() -> "Fragment membership annotation and validation passed for " + source.getFileName()
                + " (fragments=" + fragmentMembers.size() + ") in " + elapsedMs(fragmentStart) + " ms");
        // A temporary file holds the annotated model because ATL reads from a path; the finally
        // block deletes it whether or not ATL throws.
        Path annotated = Files.createTempFile("bpmnvp_", ".bpmn2");
        try {
            XmlFiles.write(document, annotated);
            // The output's directory may not exist yet; a root path has no parent to create.
            Path parent = output.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            long atlStart = System.nanoTime();
            atlDerivation.derive(annotated, output);
            LOGGER.fine(() -> "ATL derivation completed for " + source.getFileName() + " in "
                    + elapsedMs(atlStart) + " ms");
        } finally {
            Files.deleteIfExists(annotated);
        }
        long repairStart = System.nanoTime();
        // Repair reads the original source file, not the annotated temp file, and rewrites
        // `output` in place; the temp file is already deleted here.
        outputRepair.repair(source, output);
        LOGGER.fine(() -> "Output repair completed for " + source.getFileName() + " in "
                + elapsedMs(repairStart) + " ms");
        // Output is read again after repair, so every diagnostic below sees the repaired model.
        Document derived = XmlFiles.read(output);
        // The pool check gets a fresh, unannotated read of the source, while both connector checks
        // are given the annotated `document`.
        List<String> lostMessageTargets =
                poolValidator.lostMessageTargets(XmlFiles.read(source), derived);
        Map<String, String> unusedConnectors =
                connectorValidator.unusedConnectors(document, derived);
        Map<String, String> unresolvedConnectors =
                connectorValidator.unresolvedConnectors(document, derived);
        LOGGER.fine(() -> "Finished derivation pipeline for " + source.getFileName() + " in "
                + elapsedMs(startNanos) + " ms (lostMessageTargets=" + lostMessageTargets.size()
                + ", unusedConnectors=" + unusedConnectors.size()
                + ", unresolvedConnectors=" + unresolvedConnectors.size() + ")");
        // The result contains the whole unknown-id list and fragment map, not only their sizes as
        // in the log.
        return new Result(unknownIds, fragmentMembers, lostMessageTargets, unusedConnectors,
                unresolvedConnectors);
    }

    private static long elapsedMs(long startNanos) {
        // Integer division truncates toward zero, e.g. 2_999_999 ns gives 2 ms.
        return (System.nanoTime() - startNanos) / 1_000_000L;
    }

    /** Stable sort by priority descending: equal priorities keep input order. */
    private static List<FeatureMapping> byPriority(List<FeatureMapping> mappings) {
        // `reversed()` puts the highest priority first and stream sorting of a list is stable,
        // e.g. priorities [1, 3a, 3b, 2] come out [3a, 3b, 2, 1]; `toList()` returns an
        // unmodifiable list.
        return mappings.stream()
                .sorted(Comparator.comparingInt(FeatureMapping::priority).reversed())
                .toList();
    }

    /**
     * Runs every mapping check before throwing, so one exception reports all problems, one per
     * line, each prefixed with the source file name. The order of the checks below sets the order
     * of the messages.
     */
    private void requireValidMappings(Path source, Document document, List<FeatureMapping> mappings)
            throws DeriveException {
        List<String> problems = new ArrayList<>();
        poolValidator.mappedStructure(document, mappings).forEach((id, element) -> problems.add(
                source.getFileName() + ": " + id + " is a " + element
                        + "; pools carry no variability, so map the flow nodes in its process instead"));
        sequenceFlowValidator.mappedSequenceFlows(document, mappings).forEach(id -> problems.add(
                source.getFileName() + ": " + id + " is a sequence flow; sequence flows carry no variability,"
                        + " so map its source or target node instead"));
        // Only the element name "endEvent" is worded as an end event; every other reported element
        // is worded as a start event.
        eventValidator.removedStartAndEndEvents(document, mappings).forEach((id, element) -> problems.add(
                source.getFileName() + ": " + id + " is " + ("endEvent".equals(element) ? "an end" : "a start")
                        + " event; a start or end event cannot be excluded or skipped on its own, so put it in a"
                        + " process fragment or subprocess that is removed with it"));
        poolValidator.crossPoolConnectors(document, mappings).forEach((id, target) -> problems.add(
                source.getFileName() + ": connector on " + id + " targets " + target
                        + " in another pool; a connector must stay inside one pool"));
        poolValidator.crossContainerConnectors(document, mappings).forEach((id, target) -> problems.add(
                source.getFileName() + ": connector on " + id + " targets " + target
                        + " in another subprocess/container; a connector must stay inside the same process or subprocess"));
        connectorValidator.nonFlowNodeConnectors(document, mappings).forEach((id, element) -> problems.add(
                source.getFileName() + ": " + id + " is a " + element
                        + "; connectors can only be declared on flow nodes"));
        // The syntax check reads only the mappings, not the document, and returns messages that
        // are already worded, so only the file name is added.
        connectorValidator.invalidConnectorSyntax(mappings).forEach(problem ->
                problems.add(source.getFileName() + ": " + problem));
        // With no problems the method returns normally and the caller continues.
        if (!problems.isEmpty()) {
            throw new DeriveException(String.join("\n", problems));
        }
    }

    private void requireSupportedElements(Path source, Document document)
            throws DeriveException {
        // Keys are element ids and values are element names; any entry at all aborts, with one
        // line per element.
        Map<String, String> unsupported = unsupportedElementValidator.unsupportedElements(document);
        if (!unsupported.isEmpty()) {
            throw new DeriveException(unsupported.entrySet().stream()
                    .map(entry -> source.getFileName() + ": " + entry.getKey() + " is a "
                            + entry.getValue() + ", which is not supported by BPMN-VP derivation")
                    .collect(Collectors.joining("\n")));
        }
    }

    /**
     * Two stages, each throwing on its own: pool spanning is checked first, so connectivity is
     * reported only when no fragment spans pools.
     */
    private void requireValidFragments(Path source, Document document,
            Map<String, List<String>> fragmentMembers) throws DeriveException {
        Map<String, List<String>> spanning =
                poolValidator.fragmentsSpanningPools(document, fragmentMembers);
        if (!spanning.isEmpty()) {
            throw new DeriveException(spanning.entrySet().stream()
                    .map(fragment -> source.getFileName() + ": process fragment " + fragment.getKey()
                            + " spans pools " + String.join(", ", fragment.getValue())
                            + "; a process fragment must lie inside one pool")
                    .collect(Collectors.joining("\n")));
        }
        // Each fragment maps to its connected parts. For parts [[a, b], [c]] the message says it
        // splits into 2 parts: [a, b], [c].
        Map<String, List<List<String>>> disconnected =
                fragmentValidator.disconnected(document, fragmentMembers);
        if (!disconnected.isEmpty()) {
            throw new DeriveException(disconnected.entrySet().stream()
                    .map(fragment -> source.getFileName() + ": process fragment " + fragment.getKey()
                            + " is not connected; its members split into " + fragment.getValue().size()
                            + " unconnected parts: "
                            + fragment.getValue().stream()
                            .map(part -> "[" + String.join(", ", part) + "]")
                            .collect(Collectors.joining(", ")))
                    .collect(Collectors.joining("\n")));
        }
    }

}
