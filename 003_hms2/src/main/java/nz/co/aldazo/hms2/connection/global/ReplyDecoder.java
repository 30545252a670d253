package nz.co.aldazo.hms2.connection.global;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Opens an {@link XMLDecoder} on a server's reply once the whole reply is seen to build only what an
 * {@link java.beans.XMLEncoder} writes for the reply beans: objects of the given packages, their lists and enums,
 * and plain values. A reply that names any other class, method or element is refused before the decoder runs it.
 */
public final class ReplyDecoder {

    private static final List<String> ELEMENTS = Arrays.asList("java", "object", "void", "class", "string", "char",
            "null", "boolean", "byte", "short", "int", "long", "float", "double");
    private static final List<String> ATTRIBUTES = Arrays.asList("version", "class", "id", "idref", "property",
            "method", "index", "length", "code");
    private static final List<String> CLASSES = Arrays.asList("java.beans.XMLDecoder", "java.util.ArrayList",
            "java.lang.Enum");
    private static final List<String> METHODS = Arrays.asList("add", "valueOf");

    private ReplyDecoder() {
    }

    /**
     * @param in the reply, read to its end
     * @param loader the class loader of the decoder, or null for the thread's
     * @param packages the packages of the reply beans
     * @return the decoder of the reply
     * @throws IOException if the reply can't be read or builds anything else
     */
    public static XMLDecoder open(InputStream in, ClassLoader loader, final String... packages) throws IOException {
        byte[] reply = IOUtils.toByteArray(in);
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.newSAXParser().parse(new ByteArrayInputStream(reply), new DefaultHandler() {
                private StringBuilder className;

                @Override
                public void startElement(String uri, String localName, String name, Attributes attributes)
                        throws SAXException {
                    check(ELEMENTS.contains(name), name);
                    for (int i = 0; i < attributes.getLength(); i++) {
                        check(ATTRIBUTES.contains(attributes.getQName(i)), attributes.getQName(i));
                    }
                    String type = attributes.getValue("class");
                    check(type == null || isAllowed(type, packages), type);
                    String method = attributes.getValue("method");
                    check(method == null || METHODS.contains(method), method);
                    check(!"class".equals(attributes.getValue("property")), "class");
                    className = name.equals("class") ? new StringBuilder() : null;
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    if (className != null) {
                        className.append(ch, start, length);
                    }
                }

                @Override
                public void endElement(String uri, String localName, String name) throws SAXException {
                    if (name.equals("class")) {
                        check(isAllowed(className.toString().trim(), packages), className.toString());
                    }
                }
            });
        } catch (ParserConfigurationException e) {
            throw new IOException("Cannot check the server reply", e);
        } catch (SAXException e) {
            throw new IOException("Refused server reply: " + e.getMessage(), e);
        }
        return new XMLDecoder(new ByteArrayInputStream(reply), null, null, loader);
    }

    private static boolean isAllowed(String type, String[] packages) {
        int dot = type.lastIndexOf('.');
        return CLASSES.contains(type) || dot > 0 && Arrays.asList(packages).contains(type.substring(0, dot));
    }

    private static void check(boolean allowed, String name) throws SAXException {
        if (!allowed) {
            throw new SAXException("not a reply bean: " + name);
        }
    }
}
