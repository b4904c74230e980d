/*
 * Checks that bytes decode to well-formed XML whose root element is FictionBook and that declare
 * no entities. validatedSource decodes through XmlSource, rejects any entity declaration by a
 * plain text search, then runs a SAX parse without namespaces or DTD validation. The handler
 * checks only the first element's name and rethrows every parse error, recoverable or fatal. All
 * failures come out as InvalidBookException, with a line number when the parser supplies one.
 * validate discards the decoded text, while validatedSource returns it for callers in this
 * package.
 */
package me.seltedor.ibouquiniste.formats;

import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public final class Fb2Validation {
    private Fb2Validation() {
    }

    public static void validate(byte[] bytes) throws InvalidBookException {
        validatedSource(bytes);
    }

    static String validatedSource(byte[] bytes) throws InvalidBookException {
        String source = XmlSource.decode(bytes);
        // Upper-casing makes the search match any letter case of the declaration.
        if (source.toUpperCase(Locale.ROOT).contains("<!ENTITY"))
            throw new InvalidBookException("Custom XML entities are not allowed");
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setValidating(false);
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            // Every external entity or DTD reference resolves to empty input, so nothing outside
            // the string is read.
            reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            DefaultHandler handler = new DefaultHandler() {
                private boolean root;

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes)
                        throws SAXException {
                    // Only the first startElement call checks the name; the comparison ignores
                    // case.
                    if (!root) {
                        root = true;
                        if (!"FictionBook".equalsIgnoreCase(qName))
                            throw new SAXException("Not a FictionBook document");
                    }
                }

                // Rethrowing recoverable errors makes them stop the parse just like fatal ones.
                @Override
                public void error(SAXParseException exception) throws SAXException {
                    throw exception;
                }

                @Override
                public void fatalError(SAXParseException exception) throws SAXException {
                    throw exception;
                }
            };
            reader.setContentHandler(handler);
            reader.setErrorHandler(handler);
            reader.parse(new InputSource(new StringReader(source)));
            return source;
        } catch (SAXParseException exception) {
            throw new InvalidBookException(
                    "Invalid FB2 structure at line " + exception.getLineNumber()
                            + ": " + exception.getMessage(), exception);
        } catch (SAXException exception) {
            throw new InvalidBookException("Invalid FB2 structure: " + exception.getMessage(), exception);
        } catch (ParserConfigurationException | IOException exception) {
            throw new InvalidBookException("Cannot validate FB2 structure", exception);
        }
    }
}
