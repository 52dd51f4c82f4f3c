/*
 * Parses the license XML once in the constructor and keeps five trimmed values from it. Any
 * failure comes out as a VelveTecClientException, so a constructed instance always has a non-empty
 * host. VelveTecClient builds one per request and passes its values on to the configuration
 * service and the metadata store.
 */
package com.velvetec.client;

import com.velvetec.util.XMLConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The per-session license: an XML document with the configuration host, akey, token, server
 * certificate and log endpoint.
 */
class LicenseService {

	private final String host;
	private final String akey;
	private final String token;
	private final String httpsCa;
	private final String logEndpoint;

	/**
	 * @throws VelveTecClientException when the text is not such a document
	 */
	LicenseService(String license) throws VelveTecClientException {
		// Null, empty or whitespace-only text fails here, before any parsing.
		if (license == null || license.trim().isEmpty())
			throw new VelveTecClientException("The license is empty");
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Rejecting DOCTYPE declarations stops the parser from defining or resolving entities
			// inside the license text.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// The text is parsed as UTF-8 bytes, and the checked encoding exception from getBytes
			// also lands in the catch below.
			Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(license.getBytes("UTF-8")));
			root = doc.getDocumentElement();
		} catch (Exception e) {
			// Every parse problem, including a builder configuration failure, becomes this one
			// exception type carrying the parser's message.
			throw new VelveTecClientException("The license could not be parsed: " + e.getMessage());
		}
		host = read(root, XMLConstants.LIC_HOST);
		if (host.isEmpty())
			throw new VelveTecClientException("The license names no host");
		akey = read(root, XMLConstants.LIC_AKEY);
		token = read(root, XMLConstants.LIC_TOKEN);
		httpsCa = read(root, XMLConstants.LIC_HTTPS_CA);
		logEndpoint = read(root, XMLConstants.LIC_LOG_ENDPOINT);
	}

	private static String read(Element root, String tag) {
		NodeList nodes = root.getElementsByTagName(tag);
		// Takes the first matching element anywhere under the root, not just among direct
		// children; a missing tag gives an empty string rather than null.
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	String getHost() {
		return host;
	}

	String getAKey() {
		return akey;
	}

	String getToken() {
		return token;
	}

	String getHttpsCa() {
		return httpsCa;
	}

	String getLogEndpoint() {
		return logEndpoint;
	}
}
