/*
 * Derives a plain BPMN model from a BPMN_VP model by running compiled ATL transformations. derive
 * registers the BPMN2 package, injects the BPMN metamodel and the input file, and sets up an EMF
 * VM launcher with the IN and OUT models and the two libraries. It then launches both modules in
 * one run and extracts OUT to the output file. Every failure is logged and surfaces as an
 * IOException.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.bpmn2.Bpmn2Package;
import org.eclipse.bpmn2.util.Bpmn2ResourceFactoryImpl;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.m2m.atl.core.IInjector;
import org.eclipse.m2m.atl.core.IModel;
import org.eclipse.m2m.atl.core.IReferenceModel;
import org.eclipse.m2m.atl.core.ModelFactory;
import org.eclipse.m2m.atl.core.emf.EMFExtractor;
import org.eclipse.m2m.atl.core.emf.EMFInjector;
import org.eclipse.m2m.atl.core.emf.EMFModelFactory;
import org.eclipse.m2m.atl.engine.emfvm.launch.EMFVMLauncher;

/**
 * Runs the BPMN_VP to BPMN derivation as ATL modules over EMF models.
 *
 * <p>The libraries are loaded first, then {@code FilterElements} and
 * {@code RewireFlows} are launched together on the EMF VM, reading the input
 * model as {@code IN : VBPMN} and writing {@code OUT : BPMN}. The derived model
 * is then extracted to the output file.
 *
 * <p>The compiled transformations ship on the classpath under
 * {@value #ASM_FOLDER}.
 */
public final class AtlDerivation {

    private static final Logger LOGGER = Logger.getLogger(AtlDerivation.class.getName());

    /**
     * The namespace URI the metamodel is injected from; the input and output models are both
     * created over it.
     */
    private static final String BPMN_NS = "http://www.omg.org/spec/BPMN/20100524/MODEL";
    private static final String BPMN_EXTENSION = "bpmn2";
    /**
     * The folder prefix inside the classpath; openAsm appends the module name and .asm, giving
     * transformation/FilterElements.asm.
     */
    private static final String ASM_FOLDER = "transformation/";
    private static final String BASE_MODULE = "FilterElements";
    private static final String SUPERIMPOSED_MODULE = "RewireFlows";

    // ATL libraries loaded into the launcher before the modules run.
    private static final String[] LIBRARIES = { "BpmnVpExtension", "BpmnVpDerive" };

    /**
     * Derives the product from the model at {@code inputBpmn} and writes the
     * derived BPMN model to {@code outputBpmn}.
     */
    public void derive(Path inputBpmn, Path outputBpmn) throws IOException {
        long startNanos = System.nanoTime();
        LOGGER.fine(() -> "Starting ATL derivation (" + BASE_MODULE + " + " + SUPERIMPOSED_MODULE
                + ") for " + inputBpmn + " -> " + outputBpmn);
        // Registration comes before injection so that EMF can resolve the BPMN namespace and parse
        // .bpmn2 files.
        registerBpmn2();

        ModelFactory factory = new EMFModelFactory();
        IInjector injector = new EMFInjector();
        EMFExtractor extractor = new EMFExtractor();

        try {
            IReferenceModel bpmnMetamodel = factory.newReferenceModel();
            injector.inject(bpmnMetamodel, BPMN_NS);
            // IN and OUT share one metamodel; OUT starts empty and is filled by the launch.
            IModel in = factory.newModel(bpmnMetamodel);
            injector.inject(in, inputBpmn.toUri().toString());
            IModel out = factory.newModel(bpmnMetamodel);

            EMFVMLauncher launcher = new EMFVMLauncher();
            launcher.initialize(Collections.emptyMap());
            launcher.addInModel(in, "IN", "VBPMN");
            launcher.addOutModel(out, "OUT", "BPMN");
            // The libraries are added before launch, and each stream is closed once loadModule has
            // read it.
            for (String library : LIBRARIES) {   // before run
                try (InputStream asm = openAsm(library)) {
                    launcher.addLibrary(library, launcher.loadModule(asm));
                    LOGGER.fine(() -> "Loaded ATL library " + library);
                }
            }

            long launchStart = System.nanoTime();
            try (InputStream base = openAsm(BASE_MODULE);
                    InputStream superimposed = openAsm(SUPERIMPOSED_MODULE)) {
                LOGGER.fine(() -> "Launching ATL modules " + BASE_MODULE + " and " + SUPERIMPOSED_MODULE);
                // Both modules run in a single launch and are passed in this order, FilterElements
                // first and RewireFlows second.
                launcher.launch("run", new NullProgressMonitor(), Collections.emptyMap(),
                        new Object[] { base, superimposed });
            }
            // Nanoseconds become milliseconds by integer division, so 2_500_000_000 ns gives 2500
            // ms and anything under a millisecond shows as 0.
            long launchMs = (System.nanoTime() - launchStart) / 1_000_000L;
            LOGGER.fine(() -> "ATL launch finished in " + launchMs + " ms");

            extractor.extract(out, outputBpmn.toUri().toString(),
                    Map.of("ENCODING", StandardCharsets.UTF_8.name()));
            long totalMs = (System.nanoTime() - startNanos) / 1_000_000L;
            LOGGER.fine(() -> "Extracted derived BPMN model to " + outputBpmn
                    + " (total " + totalMs + " ms)");
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "ATL derivation failed for " + inputBpmn + " -> " + outputBpmn
                    + ": " + e.getMessage(), e);
            // An IOException is rethrown unchanged after logging.
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ATL derivation failed for " + inputBpmn + " -> " + outputBpmn
                    + ": " + e.getMessage(), e);
            // Any other failure from injection, launch or extraction is wrapped, so callers handle
            // a single checked type.
            throw new IOException("ATL derivation failed for " + inputBpmn + ": " + e.getMessage(), e);
        }
    }

    /**
     * Opens a compiled transformation from the classpath.
     */
    private static InputStream openAsm(String module) throws IOException {
        String resource = ASM_FOLDER + module + ".asm";
        InputStream asm = AtlDerivation.class.getClassLoader().getResourceAsStream(resource);
        // getResourceAsStream reports a missing resource as null rather than throwing, so it is
        // turned into an IOException naming the path.
        if (asm == null) {
            throw new IOException("Compiled transformation not found on the classpath: " + resource);
        }
        return asm;
    }

    /**
     * Initialises the BPMN2 package and registers the resource factory for
     * {@code .bpmn2} files.
     */
    private static void registerBpmn2() {
        // Touching eINSTANCE forces the BPMN2 package to initialise and register itself before any
        // model is loaded.
        Bpmn2Package.eINSTANCE.eClass();
        Map<String, Object> factories = Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap();
        // putIfAbsent keeps any factory already registered for bpmn2 in the process-wide registry.
        factories.putIfAbsent(BPMN_EXTENSION, new Bpmn2ResourceFactoryImpl());
    }
}
