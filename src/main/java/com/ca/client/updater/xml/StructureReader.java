/*
 * Parses an XML stream into a ClientStructure or a FileGroup. CacheMetaXml supplies the root
 * element and ClientStructureXml converts it, while I/O, SAX and parser configuration failures are
 * rethrown as StructureException.
 */
package com.ca.client.updater.xml;

import com.ca.client.updater.model.ClientStructure;
import com.ca.client.updater.model.FileGroup;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * High-level XML reader to initialize ClientStructure and FileGroup objects
 * from the xml stream 
 */
public class StructureReader
{
    public ClientStructure readStructure(InputStream in) throws StructureException
    {
        try
        {
            // The root must be a client-structure element, or parseClientStructure throws
            // StructureException directly.
            return ClientStructureXml.parseClientStructure(CacheMetaXml.parseRootElement(in));
        }
        catch (IOException | SAXException | ParserConfigurationException x)
        {
            throw new StructureException(x);
        }
    }

    public FileGroup readModule(InputStream in) throws StructureException
    {
        try
        {
            // The root is read as a module with no tag-name check, so the direct files and
            // download children of any root are taken.
            return ClientStructureXml.parseModule(CacheMetaXml.parseRootElement(in));
        }
        catch (IOException | SAXException | ParserConfigurationException x)
        {
            throw new StructureException(x);
        }
    }
}
