package uk.co.norrotec.xml;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import uk.co.norrotec.data.ArrayData;
import uk.co.norrotec.data.DataException;
import uk.co.norrotec.data.RecordData;
import uk.co.norrotec.data.ValueData;

/**
 * Reads and writes a data tree as XML. A record is an element holding one element per field, in
 * field order; an array is an element holding one element per entry, named by the array's name;
 * any other value is an element holding its text.
 */
public final class XmlMapper {
    private XmlMapper() {
    }

    /**
     * Writes the data as the document element named root.
     */
    public static void write(String root, Object data, PrintWriter out)
            throws IOException {
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        writeNode(root, data, out, "");
        out.flush();
        // A PrintWriter keeps its errors to itself until asked.
        if (out.checkError())
            throw new IOException("Can't write XML");
    }

    private static void writeNode(String name, Object data, PrintWriter out, String indent) {
        if (data instanceof RecordData) {
            RecordData record = (RecordData) data;
            String[] names;
            try {
                names = record.getNames();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e.toString());
            }
            out.println(indent + "<" + name + ">");
            for (int i = 0; i < names.length; i++)
                writeNode(names[i], record.getField(names[i]), out, indent + "  ");
            out.println(indent + "</" + name + ">");
        } else if (data instanceof ArrayData) {
            ArrayData array = (ArrayData) data;
            Object[] elements = array.toArray();
            out.println(indent + "<" + name + ">");
            for (int i = 0; i < elements.length; i++)
                writeNode(array.getName(), elements[i], out, indent + "  ");
            out.println(indent + "</" + name + ">");
        } else {
            out.println(indent + "<" + name + ">" + escape(String.valueOf(data)) + "</" + name + ">");
        }
    }

    private static String escape(String text) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&')
                buffer.append("&amp;");
            else if (c == '<')
                buffer.append("&lt;");
            else if (c == '>')
                buffer.append("&gt;");
            else
                buffer.append(c);
        }
        return buffer.toString();
    }

    /**
     * Reads a document whose element is named root into the template, a tree of the same shape as
     * the one written, and returns the template. Array entries are new instances of the array's
     * element type. Elements the template has no field for are refused.
     *
     * @param path	the name of the source, for messages
     */
    public static Object read(String root, Object template, Reader in, String path)
            throws IOException, SAXException, DataException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputSource source = new InputSource(in);
            source.setSystemId(path);
            document = builder.parse(source);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        Element element = document.getDocumentElement();
        if (!element.getTagName().equals(root))
            throw new DataException(path + ": not a " + root + " file");
        readNode(element, template);
        return template;
    }

    private static void readNode(Element element, Object data) throws DataException {
        if (data instanceof RecordData) {
            RecordData record = (RecordData) data;
            for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element))
                    continue;
                Element child = (Element) n;
                Object field;
                try {
                    field = record.getField(child.getTagName());
                } catch (IllegalArgumentException e) {
                    throw new DataException("Unknown element <" + child.getTagName() + ">");
                }
                readNode(child, field);
            }
        } else if (data instanceof ArrayData) {
            ArrayData array = (ArrayData) data;
            for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element))
                    continue;
                Object entry;
                try {
                    entry = array.getElementType().newInstance();
                } catch (Exception e) {
                    throw new IllegalStateException(e.toString());
                }
                readNode((Element) n, entry);
                array.add(entry);
            }
        } else {
            try {
                ((ValueData) data).setText(element.getTextContent().trim());
            } catch (DataException e) {
                throw new DataException("<" + element.getTagName() + ">: " + e.getMessage());
            }
        }
    }
}
