/*
 * Reads and writes the XML files of the derivation as namespace-aware DOM documents. A file that
 * is not well-formed surfaces as a DeriveException naming it, so it aborts the derivation like any
 * other input problem.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.transformation;

import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.DeriveException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * DOM access to BPMN, BPMN-VP and FeatureIDE XML files.
 */
public final class XmlFiles {

    private XmlFiles() {
    }

    /**
     * Parses {@code file} with namespaces, so elements can be matched by namespace URI and local
     * name whatever prefix the file uses.
     */
    public static Document read(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(in, file.toUri().toString());
        } catch (SAXException | ParserConfigurationException e) {
            throw new DeriveException(file + " is not well-formed XML: " + e.getMessage());
        }
    }

    /** Writes {@code document} to {@code file} in UTF-8, replacing the file. */
    public static void write(Document document, Path file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) {
            var transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
            transformer.transform(new DOMSource(document), new StreamResult(out));
        } catch (TransformerException e) {
            throw new IOException("Cannot write " + file + ": " + e.getMessage(), e);
        }
    }
}
