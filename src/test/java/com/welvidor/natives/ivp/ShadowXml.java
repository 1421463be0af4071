package com.welvidor.natives.ivp;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

/** Robolectric has no native Expat behind Xml.parse: the JDK's SAX parser does the same work here. */
@Implements(Xml.class)
public class ShadowXml {
	@Implementation
	public static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		InputSource source = new InputSource(in);
		source.setEncoding(encoding.toString().replace('_', '-'));	// UTF_8 -> UTF-8
		reader.parse(source);
	}
}
