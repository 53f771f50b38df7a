/*
 * Derives a product of a product line the way another plug-in calls the library, and prints the
 * Report: the files written and the warnings, or the DeriveException's message. From the project
 * folder, after the build:
 *
 *   java -cp 'target/bundles/*' example/DeriveExample.java example example/model.uvl example/configs/invoice.xml
 */

import java.io.IOException;
import java.nio.file.Path;

import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.DeriveException;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.Deriver;

public final class DeriveExample {

    public static void main(String[] args) throws IOException {
        try {
            Deriver.Report report = new Deriver().derive(Path.of(args[0]), Path.of(args[1]), Path.of(args[2]));
            report.outputs().forEach(output -> System.out.println("derived " + output));
            report.warnings().forEach(warning -> System.out.println("warning: " + warning));
        } catch (DeriveException e) {
            System.out.println("derivation failed:\n" + e.getMessage());
            System.exit(1);
        }
    }
}
