/*
 * Stand-in for the Eclipse BPMN2 metamodel's XML resource (org.eclipse.bpmn2.util), which no
 * registry serves. Without the generated BPMN2 classes it keeps the model as a namespace-aware DOM
 * document: loading parses the file, saving serializes the document in the ENCODING save option
 * (the key XMLResource.OPTION_ENCODING has in EMF), UTF-8 when none is given.
 */
package org.eclipse.bpmn2.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class Bpmn2ResourceImpl extends ResourceImpl {

    private static final String OPTION_ENCODING = "ENCODING";

    private Document document;

    public Bpmn2ResourceImpl(URI uri) {
        super(uri);
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    @Override
    protected void doLoad(InputStream in, Map<?, ?> options) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(in);
        } catch (SAXException | ParserConfigurationException e) {
            throw new IOException("Cannot load " + getURI() + ": " + e.getMessage(), e);
        }
    }

    @Override
    protected void doSave(OutputStream out, Map<?, ?> options) throws IOException {
        Object encoding = options == null ? null : options.get(OPTION_ENCODING);
        try {
            var transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, encoding == null ? "UTF-8" : encoding.toString());
            transformer.transform(new DOMSource(document), new StreamResult(out));
        } catch (TransformerException e) {
            throw new IOException("Cannot save " + getURI() + ": " + e.getMessage(), e);
        }
    }
}
