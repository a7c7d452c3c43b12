/*
 * Keeps a CenPlistDictionary of integer entries and moves it to and from a property-list XML file.
 * save writes the keys in the dictionary's order, each followed by an integer element. load parses
 * the file, takes the first dict element and pairs each key element with the element that follows
 * it, keeping only integer values. A successful parse replaces the dictionary held, so entries
 * added before load are lost.
 */
package com.dalnemex.tinyterm;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads and writes an XML property list whose root is one dictionary.
 */
public class CenPlistXml {

	private CenPlistDictionary dictionary = new CenPlistDictionary();

	public void setDictionary(CenPlistDictionary dictionary) {
		this.dictionary = dictionary;
	}

	public CenPlistDictionary getDictionary() {
		return dictionary;
	}

	public void save(File path) throws IOException {
		// Written as UTF-8 to match the encoding the header declares.
		Writer writer = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
		try {
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			writer.write("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
			writer.write("<plist version=\"1.0\">\n<dict>\n");
			for (Map.Entry<String, Integer> entry : dictionary.getIntegers().entrySet()) {
				// Keys are escaped; values are plain ints and need no escaping.
				writer.write("\t<key>" + escape(entry.getKey()) + "</key>\n");
				writer.write("\t<integer>" + entry.getValue() + "</integer>\n");
			}
			writer.write("</dict>\n</plist>\n");
		}
		finally {
			writer.close();
		}
	}

	/**
	 * The DTD named in the file is never fetched. Entries of other types are skipped.
	 */
	public void load(File path) throws CenCustomException, IOException {
		Document document;
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Every external entity, not only the DTD, is replaced by empty input.
					return new InputSource(new StringReader(""));
				}
			});
			document = builder.parse(path);
		} catch (ParserConfigurationException e) {
			throw new CenCustomException("Could not create the property list parser.");
		} catch (SAXException e) {
			throw new CenCustomException("Could not parse (" + path.getName() + ").");
		}

		// getElementsByTagName searches all descendants in document order, so the first dict is
		// used even when nested; any others are ignored.
		NodeList dicts = document.getDocumentElement().getElementsByTagName("dict");
		if (dicts.getLength() == 0)
			throw new CenCustomException("(" + path.getName() + ") holds no dictionary.");

		// The old dictionary is dropped only once parsing has succeeded; a bad integer still
		// throws after earlier entries went into the new one.
		dictionary = new CenPlistDictionary();
		String key = null;
		for (Node node = dicts.item(0).getFirstChild(); node != null; node = node.getNextSibling()) {
			// Whitespace text and comments between elements are skipped.
			if (!(node instanceof Element))
				continue;

			String name = node.getNodeName();
			String text = node.getTextContent().trim();
			// A key is held until the next element, which consumes it whatever its type. Key a,
			// string x, integer 3 stores nothing, since the integer finds no key left; key a
			// followed by integer 3 stores a=3.
			if (name.equals("key")) {
				key = text;
			}
			else {
				if (key != null && name.equals("integer")) {
					try {
						// Text is trimmed first, so " 7 " reads 7; a later duplicate key replaces
						// the earlier value.
						dictionary.putInteger(key, Integer.parseInt(text));
					} catch (NumberFormatException e) {
						throw new CenCustomException("Bad integer for (" + key + ") in (" + path.getName() + ").");
					}
				}
				key = null;
			}
		}
	}

	private static String escape(String text) {
		// & is replaced first so the & of the entities added after it is not escaped again:
		// "a<b&c" becomes "a&lt;b&amp;c".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
