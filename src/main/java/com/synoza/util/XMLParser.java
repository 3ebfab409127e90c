package com.synoza.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the XML of the server and of info.xml: a root element whose child elements hold the
 * values, e.g. &lt;response&gt;&lt;type&gt;nop&lt;/type&gt;&lt;/response&gt;.
 */
public class XMLParser {

    /**
     * Returns the text of each child element of the root by its name; throws when the root is not
     * rootTag or the XML cannot be read.
     */
    public static Map<String, String> readElements(InputStream in, String rootTag) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        Element root = document.getDocumentElement();
        if (!root.getTagName().equals(rootTag)) {
            throw new IllegalArgumentException("Expected <" + rootTag + "> but got <" + root.getTagName() + ">");
        }
        Map<String, String> values = new HashMap<String, String>();
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                values.put(node.getNodeName(), node.getTextContent().trim());
            }
        }
        return values;
    }

    /**
     * Fills the sync state from the server's answer to a sync check.
     */
    public static void parseInfoXML(SyncState state, InputStream in, String rootTag) throws Exception {
        Map<String, String> values = readElements(in, rootTag);
        state.setType(values.get("type"));
        state.setSize(values.get("size"));
        state.setUrl(values.get("url"));
        state.setSha1(values.get("sha1"));
        state.setDate(values.get("date"));
        state.setLfsync(values.get("lfsync"));
        state.setUuid(values.get("uuid"));
        state.setAppId(values.get("app"));
        state.setPath(values.get("path"));
        state.setExpandSize(values.get("expandSize"));
        state.setLandingPage(values.get("landingPage"));
        state.setScript(values.get("script"));
        state.setForce(values.get("force"));
        state.setError(values.get("error"));
        state.setSecret(values.get("secret"));
    }
}
