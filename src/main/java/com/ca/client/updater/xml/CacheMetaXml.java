package com.ca.client.updater.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads and writes the XML documents of the updater (structures, modules and the cache meta file).
 * The streams are left open for the caller.
 */
public class CacheMetaXml
{
    /**
     * @return the document element of the cache meta file
     */
    public static Element read(InputStream in) throws ParserConfigurationException, SAXException, IOException
    {
        return parseRootElement(in);
    }

    public static Element parseRootElement(InputStream in) throws ParserConfigurationException, SAXException, IOException
    {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new NonClosingStream(in));
        return doc.getDocumentElement();
    }

    public static void write(XmlWriter writer, OutputStream out) throws ParserConfigurationException, TransformerException
    {
        write(writer, out, false);
    }

    /**
     * Writes the element that the writer builds as the root of a new UTF-8 document.
     */
    public static void write(XmlWriter writer, OutputStream out, boolean indent)
            throws ParserConfigurationException, TransformerException
    {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(writer.toElement(doc));
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
        transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
        transformer.transform(new DOMSource(doc), new StreamResult(out));
        try
        {
            out.flush();
        }
        catch (IOException x)
        {
            throw new TransformerException(x);
        }
    }

    /**
     * The parser closes its input when done; the caller owns the stream.
     */
    private static class NonClosingStream extends java.io.FilterInputStream
    {
        NonClosingStream(InputStream in)
        {
            super(in);
        }

        @Override
        public void close()
        {
        }
    }
}
