/*
 * Runs the plug-in in its OSGi host the way the README starts it: host/EquinoxHost.java installs
 * the built bundles into Equinox, starts and stops the plug-in.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class EquinoxHostIT {

    @Test
    void bundleHoldsItsContextWhileActiveAndClearsItOnStop() throws IOException, InterruptedException {
        Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", Path.of("target", "host", "*").toString(), "host/EquinoxHost.java", "target/bundles")
                .redirectErrorStream(true).start();
        String output = new String(host.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(0, host.waitFor(), output);
        assertEquals(List.of(
                "id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer ACTIVE, Activator.getContext(): the bundle's own context",
                "id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer RESOLVED, Activator.getContext(): null"),
                output.lines().toList());
    }
}
