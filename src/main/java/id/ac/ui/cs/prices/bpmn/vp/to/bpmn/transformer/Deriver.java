/*
 * Derives one BPMN file per BPMN-VP source in a project. It reads the feature model and
 * configuration to get the concrete selected features, reads each source's embedded rules and the
 * optional JSON mappings, and checks every reference against the model. Each source is then
 * planned by filtering its rules to the selected features, merging embedded and JSON rules and
 * running pipeline validation. Only after every plan passes is the out folder created and each
 * file derived. The reader and pipeline fields are built once per Deriver and reused for every
 * source, non-fatal problems collect into the Report's warnings, and fatal ones throw
 * DeriveException.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer;

import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featurebpmnvp.ElementMapping;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featurebpmnvp.EmbeddedMappingReader;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featurebpmnvp.FeatureMapping;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featurebpmnvp.FeatureMappingLoader;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featureide.ConcreteSelection;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featureide.ConfigurationReader;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featureide.FeatureModel;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featureide.FeatureSelectionResolver;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featureide.UvlModelReader;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation.DerivePipeline;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * The whole derivation for one project. The project folder supplies the
 * BPMN-VP sources and the optional feature mappings (src), and receives the
 * derived files (out):
 *
 * <pre>
 * product-X/
 *   src/bpmnvp/             *.bpmn2
 *   src/feature_to_bpmnvp/  *.json mappings (optional); legacy feature_to_varbpmn/ is ignored with a warning
 *   out/                    one *.bpmn2 per BPMN-VP
 * </pre>
 *
 * Each BPMN-VP carries its own embedded variability (read by
 * {@link EmbeddedMappingReader}); the external JSON mappings are optional
 * and override the embedded rules when both map the same feature to the same
 * element. Only the mappings of the concrete features selected in the
 * configuration are applied.
 */
public final class Deriver
{

	/**
	 * @param outputs  files written to disk ({@code .bpmn2})
	 * @param warnings non-fatal mapping problems (duplicate mappings, lost
	 *                 message targets, connectors that did not connect)
	 */
	public record Report(List<Path> outputs, List<String> warnings)
	{
		public Report	{
			// Both lists are copied so a Report does not change if the caller's lists are modified
			// later; List.copyOf also throws NullPointerException on a null list or element.
			outputs = List.copyOf(outputs);
			warnings = List.copyOf(warnings);
		}

	}

	private static final Logger	LOGGER			= Logger.getLogger(Deriver.class.getName());

	/**
	 * Matched case-insensitively when listing sources, and its length is cut from the source name
	 * to build the output name.
	 */
	private static final String	BPMN_SUFFIX		= ".bpmn2";
	private static final String	JSON_SUFFIX		= ".json";

	private final UvlModelReader		modelReader			= new UvlModelReader();
	private final ConfigurationReader	configurationReader	= new ConfigurationReader();
	private final FeatureSelectionResolver	resolver		= new FeatureSelectionResolver();
	private final FeatureMappingLoader			mappingLoader	= new FeatureMappingLoader();
	private final EmbeddedMappingReader			embeddedMappingReader	= new EmbeddedMappingReader();
	private final DerivePipeline		pipeline		= new DerivePipeline();

	public Report derive(final Path project, final Path featureModel, final Path configuration) throws IOException
	{
		final long startNanos = System.nanoTime();

		LOGGER.info(() -> "Starting BPMN-VP derivation for project " + project
				+ " (featureModel=" + featureModel
				+ ", configuration="
				+ configuration + ")");

		final Path bpmnvpDir = project.resolve("src").resolve("bpmnvp");
		final Path mappingDir =
				project.resolve("src").resolve("feature_to_bpmnvp");
		final Path legacyMappingDir =
				project.resolve("src").resolve("feature_to_varbpmn");

		requireDirectory(bpmnvpDir, "BPMN-VP folder");
		// The mapping folder is optional, so a missing one is accepted, but a regular file with
		// that name is rejected.
		if (Files.exists(mappingDir) && !Files.isDirectory(mappingDir))
		{
			throw new DeriveException(
					"Mapping folder is not a directory: "
							+ mappingDir);
		}

		// The model is read first because both feature selection and reference validation need it.
		final FeatureModel model = modelReader.read(featureModel);
		// only the mappings of the concrete selected features apply
		final Set<String> concreteFeatures =
				selectConcreteFeatures(model, featureModel, configuration);
		LOGGER.fine(() -> "Resolved "
				+ concreteFeatures.size()
				+ " concrete feature(s): "
				+ concreteFeatures);

		// The list is sorted by lowercase name, and an empty folder is fatal because there would
		// be nothing to derive.
		final List<Path> sources = listFiles(bpmnvpDir, BPMN_SUFFIX);
		if (sources.isEmpty())
		{
			throw new DeriveException("No " + BPMN_SUFFIX + " file in " + bpmnvpDir);
		}

		// Each JSON file gives one FeatureMapping, which is kept with its file name so validation
		// messages can name the file; a read failure in mappingLoader aborts the run.
		final List<LoadedMapping> loadedJsonMappings = new ArrayList<>();
		if (Files.isDirectory(mappingDir))
		{
			for (final Path mappingFile : listFiles(mappingDir, JSON_SUFFIX))
			{
				loadedJsonMappings.add(new LoadedMapping(
						mappingFile.getFileName().toString(),
						mappingLoader.read(mappingFile)));
			}
		}
		LOGGER.fine(() -> "Discovered "
				+ sources.size()
				+ " BPMN-VP source(s) and loaded "
				+ loadedJsonMappings.size()
				+ " external JSON mapping(s)");

		// LinkedHashMap keeps the sorted source order, so validation messages and outputs follow
		// it.
		final Map<Path, List<FeatureMapping>> embeddedBySource = new LinkedHashMap<>();
		final Set<String> sourceNames = new LinkedHashSet<>();
		for (final Path source : sources)
		{
			sourceNames.add(source.getFileName().toString());
			embeddedBySource.put(source, embeddedMappingReader.read(source));
		}

		// Throws once with every problem found, before any planning or writing.
		validateMappingReferences(loadedJsonMappings, embeddedBySource, sourceNames, model, featureModel);
		final List<FeatureMapping> jsonMappings =
				loadedJsonMappings.stream()
						.map(LoadedMapping::mapping)
						.toList();

		// plan and validate every BPMN-VP first so mapping errors surface
		// before the first file is written
		final Map<Path, SourcePlan> plansBySource = new LinkedHashMap<>();
		for (final Path source : sources)
		{
			final String fileName = source.getFileName().toString();
			final List<FeatureMapping> embeddedAll =
					embeddedBySource.get(source);
			// Embedded rules always apply to the file they were read from, whatever their
			// targetBPMN says; only the selected concrete features are kept.
			final List<FeatureMapping> embeddedApplicable =
					embeddedAll.stream()
							.filter(m -> concreteFeatures.contains(m.feature()))
							.toList();

			// JSON mappings are matched to a source by exact, case-sensitive file name. For
			// example, targetBPMN "order.bpmn2" does not match a source named Order.bpmn2.
			final List<FeatureMapping> jsonApplicable =
					jsonMappings.stream()
							.filter(m -> fileName.equals(m.targetBPMN())
									&& concreteFeatures.contains(m.feature()))
							.toList();

			final SourcePlan plan =
					mergeSources(embeddedApplicable, jsonApplicable);
			LOGGER.fine(() -> "Planned "
					+ fileName
					+ ": "
					+ embeddedAll.size()
					+ " embedded rule(s)"
					+ " ("
					+ embeddedApplicable.size()
					+ " applicable), "
					+ jsonApplicable.size()
					+ " applicable JSON mapping(s), "
					+ plan.conflicts().size()
					+ " conflict(s)");
			// Every source is validated before any is derived, so a throw here leaves no new
			// output from this run.
			pipeline.validate(source, plan.applicable());
			plansBySource.put(source, plan);
		}

		final Path outDir = project.resolve("out");
		// The out folder is created only after all plans pass validation.
		Files.createDirectories(outDir);

		final List<Path> outputs = new ArrayList<>();
		final List<String> warnings = new ArrayList<>();
		// The legacy warning appears only when the new mapping folder is absent entirely; if both
		// folders exist, the legacy one is ignored without a warning.
		if (!Files.exists(mappingDir) && Files.isDirectory(legacyMappingDir))
		{
			final String legacyWarning =
					"Legacy mapping folder src/feature_to_varbpmn was ignored; rename it to src/feature_to_bpmnvp";
			warnings.add(legacyWarning);
			LOGGER.fine(() -> "Warning: " + legacyWarning);
		}
		for (final Map.Entry<Path, SourcePlan> entry : plansBySource.entrySet())
		{
			final Path source = entry.getKey();
			final SourcePlan plan = entry.getValue();
			final List<FeatureMapping> applicable = plan.applicable();
			final String fileName = source.getFileName().toString();
			// Records where this source's warnings start, so the loop below logs only these.
			final int warningsBefore = warnings.size();

			for (final FeatureElementKey conflict : plan.conflicts())
			{
				warnings.add(fileName
						+ ": feature \""
						+ conflict.feature()
						+ "\" on "
						+ conflict.elementId()
						+ " is mapped in both the BPMN file and JSON; using the JSON mapping");
			}

			// An empty plan still produces an output file; only a warning is added.
			if (applicable.isEmpty())
			{
				warnings.add(fileName
						+ ": no mapping for the selected features; derived without variability annotations");
			}

			// The last six characters are dropped and a lowercase suffix is appended. Because
			// listing ignores case, "Order.BPMN2" becomes out/Order.bpmn2.
			final Path output =
					outDir.resolve(fileName.substring(
							0,
							fileName.length() - BPMN_SUFFIX.length())
							+ ".bpmn2");
			// Writes the output, then reports ids, message targets and connectors that the
			// warnings below turn into text.
			final DerivePipeline.Result result =
					pipeline.derive(source, applicable, output);

			if (!result.unknownIds().isEmpty())
			{
				warnings.add(fileName
						+ ": mapped ids not found: "
						+ String.join(", ", result.unknownIds()));
			}
			for (final String node : result.lostMessageTargets())
			{
				warnings.add(fileName
						+ ": "
						+ node
						+ " no longer receives a message; every message flow into it was removed");
			}
			result.unusedConnectors().forEach((node, target) -> warnings.add(fileName
					+ ": connector on "
					+ node
					+ " to "
					+ target
					+ " is not used, since "
					+ node
					+ " still has an outgoing flow; a connector only fills a node with no outgoing flow left"));
			result.unresolvedConnectors().forEach((node, reason) -> warnings.add(fileName
					+ ": connector on "
					+ node
					+ " did not connect: "
					+ reason));

			// Loggers take a supplier, so each warning is captured in its own effectively final
			// variable.
			for (int i = warningsBefore; i < warnings.size(); i++)
			{
				final String warning = warnings.get(i);
				LOGGER.fine(() -> "Warning: " + warning);
			}

			LOGGER.fine(() -> "Derived "
					+ fileName
					+ " -> "
					+ output);
			outputs.add(output);
		}

		// Integer division truncates, so a run of 1.9 ms reports 1 ms.
		final long elapsedMs = (System.nanoTime() - startNanos) / 1_000_000L;
		LOGGER.info(() -> "Completed BPMN-VP derivation for project "
				+ project
				+ ": "
				+ sources.size()
				+ " source(s), "
				+ outputs.size()
				+ " output(s), "
				+ warnings.size()
				+ " warning(s) in "
				+ elapsedMs
				+ " ms");

		return new Report(outputs, warnings);
	}

	// A BPMN-VP that carries both embedded and JSON mappings keeps both; only
	// an exact element.id collision for the same feature is a conflict, and
	// the JSON mapping wins it.
	private static SourcePlan mergeSources(
			final List<FeatureMapping> embedded,
			final List<FeatureMapping> json)
	{
		// one key per JSON element id, so the conflict checks are set lookups
		final Set<FeatureElementKey> jsonKeys = new HashSet<>();
		// Null or blank JSON ids get no key, so they can never cause a conflict.
		for (final FeatureMapping mapping : json)
		{
			for (final ElementMapping element : mapping.mappings())
			{
				if (element.id() != null && !element.id().isBlank())
				{
					jsonKeys.add(new FeatureElementKey(
							mapping.feature(),
							element.id()));
				}
			}
		}

		final List<FeatureMapping> combined = new ArrayList<>();
		final Set<FeatureElementKey> conflicts = new LinkedHashSet<>();
		for (final FeatureMapping mapping : embedded)
		{
			final List<ElementMapping> kept = new ArrayList<>();
			for (final ElementMapping element : mapping.mappings())
			{
				final FeatureElementKey key =
						new FeatureElementKey(
								mapping.feature(),
								element.id());
				// Example: embedded feature A maps Task_1 and Task_2, and JSON maps A to Task_1.
				// Embedded A keeps only Task_2, and the conflict (A, Task_1) is recorded.
				if (element.id() != null
						&& !element.id().isBlank()
						&& jsonKeys.contains(key))
				{
					conflicts.add(key);
					continue;
				}
				kept.add(element);
			}
			// An embedded mapping whose elements all conflict is dropped, so no rule with an empty
			// element list reaches the pipeline.
			if (!kept.isEmpty())
			{
				combined.add(new FeatureMapping(
						mapping.feature(),
						mapping.targetBPMN(),
						mapping.priority(),
						kept));
			}
		}
		// JSON mappings are appended whole after the embedded ones, so the combined list is always
		// embedded first, then JSON.
		combined.addAll(json);
		// The LinkedHashSet reports each repeated feature-and-id pair once, in the order it was
		// first seen.
		return new SourcePlan(combined, List.copyOf(conflicts));
	}

	// Checks every JSON mapping and every embedded rule against the model up
	// front, so one run reports all problems in all files before anything is
	// written. The resolved reference sets (src file names, model features)
	// are passed in, so nothing is read again from disk here.
	private static void validateMappingReferences(
			final List<LoadedMapping> jsonMappings,
			final Map<Path, List<FeatureMapping>> embeddedBySource,
			final Set<String> sourceNames,
			final FeatureModel model,
			final Path featureModel) throws DeriveException
	{
		final List<String> problems = new ArrayList<>();
		final String modelFileName = featureModel.getFileName().toString();
		final String availableSources = String.join(", ", sourceNames);

		for (final LoadedMapping loaded : jsonMappings)
		{
			final String jsonFile = loaded.fileName();
			final FeatureMapping mapping = loaded.mapping();
			// A targetBPMN is checked with the same exact, case-sensitive match used when
			// planning.
			if (!sourceNames.contains(mapping.targetBPMN()))
			{
				problems.add(jsonFile
						+ ": targetBPMN \""
						+ mapping.targetBPMN()
						+ "\" does not match any "
						+ BPMN_SUFFIX
						+ " file in src/bpmnvp (available: "
						+ availableSources
						+ ")");
			}
			// The else-if reports a feature either as unknown or as abstract, never both.
			if (!model.features().contains(mapping.feature()))
			{
				problems.add(jsonFile
						+ ": feature \""
						+ mapping.feature()
						+ "\" is not in "
						+ modelFileName);
			}
			else if (model.abstractFeatures().contains(mapping.feature()))
			{
				problems.add(jsonFile
						+ ": feature \""
						+ mapping.feature()
						+ "\" is abstract in "
						+ modelFileName
						+ "; map a concrete feature instead");
			}
		}

		for (final Map.Entry<Path, List<FeatureMapping>> entry : embeddedBySource.entrySet())
		{
			final String sourceName = entry.getKey().getFileName().toString();
			// The checked set is rebuilt for each source, so one bad feature used in two sources
			// is reported once per source.
			final Set<String> checkedFeatures = new HashSet<>();
			for (final FeatureMapping rule : entry.getValue())
			{
				// several rules may share one feature; it needs checking only once
				if (!checkedFeatures.add(rule.feature()))
				{
					continue;
				}
				if (!model.features().contains(rule.feature()))
				{
					problems.add(sourceName
							+ ": embedded rule references feature \""
							+ rule.feature()
							+ "\" which is not in "
							+ modelFileName);
				}
				else if (model.abstractFeatures().contains(rule.feature()))
				{
					problems.add(sourceName
							+ ": embedded rule references abstract feature \""
							+ rule.feature()
							+ "\" in "
							+ modelFileName
							+ "; map a concrete feature instead");
				}
			}
		}

		if (!problems.isEmpty())
		{
			// Problems are joined with newlines, one line per file-and-feature issue.
			throw new DeriveException(String.join("\n", problems));
		}
	}

	/**
	 * The concrete selected features (resolved selection minus abstract
	 * features). Selected features absent from the model fail here.
	 */
	private Set<String> selectConcreteFeatures(
			final FeatureModel model,
			final Path featureModel,
			final Path configuration) throws IOException
	{
		final ConcreteSelection selection =
				resolver.resolve(model, configurationReader.read(configuration));

		// Selected features missing from the model are fatal, and all of them are listed in one
		// message.
		if (!selection.missingFeatures().isEmpty())
		{
			throw new DeriveException("Features in "
					+ configuration.getFileName()
					+ " are not in "
					+ featureModel.getFileName()
					+ ": "
					+ String.join(", ", selection.missingFeatures()));
		}

		// With no concrete feature selected, no mapping could ever apply, so the run stops.
		if (selection.concreteFeatures().isEmpty())
		{
			throw new DeriveException("No concrete (non-abstract) feature is selected in "
					+ configuration.getFileName());
		}

		// Returned as a new HashSet so the filters in derive do their contains checks on this set
		// and not on the resolver's collection.
		return new HashSet<>(selection.concreteFeatures());
	}

	// A feature plus an element id; record equality makes it usable as a set
	// key in mergeSources.
	private record FeatureElementKey(String feature, String elementId)
	{
	}

	// mergeSources' output for one BPMN-VP, computed once up front and reused
	// for both the validation pass and the write pass.
	private record SourcePlan(List<FeatureMapping> applicable, List<FeatureElementKey> conflicts)
	{
	}

	private static void requireDirectory(final Path directory, final String label)
			throws DeriveException
	{
		// A missing path also fails here, since isDirectory is false for a path that does not
		// exist.
		if (!Files.isDirectory(directory))
		{
			throw new DeriveException(label + " not found: " + directory);
		}
	}

	// Directory listing is case-insensitive and name-sorted so warnings and
	// reports keep one order across platforms.
	private static List<Path> listFiles(final Path directory, final String suffix) throws IOException
	{
		// The stream is closed by try-with-resources. Only regular files directly in the folder
		// are listed, and subfolders are not searched.
		try (Stream<Path> files = Files.list(directory))
		{
			return files
					.filter(Files::isRegularFile)
					.filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(suffix))
					.sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
					.toList();
		}
	}

	/**
	 * A parsed JSON mapping plus the file name of the {@code .json} it came
	 * from, so validation errors can point at the right file.
	 */
	private record LoadedMapping(String fileName, FeatureMapping mapping)
	{
	}
}
