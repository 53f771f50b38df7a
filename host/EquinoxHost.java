/*
 * The host's start: launches Equinox, the OSGi framework that Eclipse runs on, installs every
 * bundle jar of one folder (the plug-in, the stubs and the bundles they need), starts the plug-in,
 * prints its state and whether Activator.getContext() is the bundle's own context, then stops it
 * and prints both again. Run it from the project folder after the build:
 *
 *   java -cp 'target/host/*' host/EquinoxHost.java target/bundles
 */

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public final class EquinoxHost {

    private static final String PLUGIN = "id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer";

    public static void main(String[] args) throws Exception {
        Path bundles = Path.of(args.length > 0 ? args[0] : "target" + File.separator + "bundles");
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
                Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("equinox").toString(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        framework.start();
        try {
            Bundle plugin = null;
            try (DirectoryStream<Path> jars = Files.newDirectoryStream(bundles, "*.jar")) {
                for (Path jar : jars) {
                    Bundle bundle = framework.getBundleContext().installBundle(jar.toUri().toString());
                    if (PLUGIN.equals(bundle.getSymbolicName())) {
                        plugin = bundle;
                    }
                }
            }
            if (plugin == null) {
                throw new IllegalStateException("No bundle " + PLUGIN + " in " + bundles);
            }
            plugin.start();
            report(plugin);
            plugin.stop();
            report(plugin);
        } finally {
            framework.stop();
            framework.waitForStop(10_000);
        }
    }

    private static void report(Bundle plugin) throws Exception {
        Object context = plugin.loadClass(PLUGIN + ".Activator").getMethod("getContext").invoke(null);
        String held = context == null ? "null"
                : context == plugin.getBundleContext() ? "the bundle's own context" : "another context";
        System.out.println(PLUGIN + " " + state(plugin.getState()) + ", Activator.getContext(): " + held);
    }

    private static String state(int state) {
        return switch (state) {
            case Bundle.INSTALLED -> "INSTALLED";
            case Bundle.RESOLVED -> "RESOLVED";
            case Bundle.STARTING -> "STARTING";
            case Bundle.STOPPING -> "STOPPING";
            case Bundle.ACTIVE -> "ACTIVE";
            default -> "UNINSTALLED";
        };
    }
}
