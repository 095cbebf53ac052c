/*
 * Converts cached structure entries to and from DOM elements. Each entry becomes a
 * cached-structure element. It carries last-usage (in milliseconds), server and path attributes,
 * plus one nested client-structure element that ClientStructureXml writes and parses. A list
 * becomes a cached-structures-list that wraps those entries. parseEntries skips entries that fail
 * with StructureException and keeps the rest, so one bad entry does not lose the whole list.
 */
package com.ca.client.updater.xml;

import com.ca.client.updater.CachedStructure;
import com.ca.client.updater.model.ClientStructure;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reader and writer for cached structure entries
 */
public final class CachedStructures
{
    private static final String LIST_TAG = "cached-structures-list";
    private static final String ENTRY_TAG = "cached-structure";
    private static final String SERVER_TAG = "server";
    private static final String PATH_TAG = "path";
    private static final String LAST_USAGE_TAG = "lastUsage";

    private static final transient Logger LOGGER = LoggerFactory.getLogger(CachedStructures.class);

    private CachedStructures()
    {
    }

    public static CachedStructure parseEntry(Element entry)throws StructureException
    {
        // Get attributes
        String server = entry.getAttribute(SERVER_TAG);
        if (server == null)
        {
            server = "";
        }

        String path = entry.getAttribute(PATH_TAG);
        if (path == null)
        {
            path = "";
        }

        Date lastUsage;

        String lastUsageStr = entry.getAttribute(LAST_USAGE_TAG);
        if (lastUsageStr == null)
        {
            lastUsage = new Date(0);
        }
        else
        {
            try
            {
                long lastUsageVal = Long.parseLong(lastUsageStr);
                lastUsage = new Date(lastUsageVal);
            }
            catch (Exception x)
            {
                LOGGER.error("Parsing Last Usage failed. Value: '" + lastUsageStr + "'. Using dafault", x);
                lastUsage = new Date(0);
            }
        }

        // Find the inner structure
        NodeList children = entry.getElementsByTagName(ClientStructureXml.CLIENT_STRUCTURE_TAG);
        // getElementsByTagName searches all descendants, so exactly one client-structure anywhere
        // below the entry is required; zero or several throw.
        if (children.getLength() == 0)
        {
            throw new StructureException(ClientStructureXml.CLIENT_STRUCTURE_TAG + " element not found in " + entry.getNodeName());
        }
        if (children.getLength() > 1)
        {
            throw new StructureException(ClientStructureXml.CLIENT_STRUCTURE_TAG + " multiple elements in " + entry.getNodeName());
        }
        ClientStructure structure = ClientStructureXml.parseClientStructure((Element) children.item(0));

        return new CachedStructure(structure, lastUsage, server, path);
    }

    public static Element writeEntry(CachedStructure entry, Document doc)
    {
        Element result = doc.createElement(ENTRY_TAG);
        // Last usage is stored as epoch milliseconds, which parseEntry reads back with
        // Long.parseLong.
        result.setAttribute(LAST_USAGE_TAG, String.valueOf(entry.getLastUsage().getTime()));
        result.setAttribute(SERVER_TAG, entry.getServer());
        // The path attribute is written from the label and read back as the last constructor
        // argument of CachedStructure.
        result.setAttribute(PATH_TAG, entry.getLabel());
        result.appendChild(ClientStructureXml.writeClientStructure(entry.getStructure(), doc));
        return result;
    }

    public static List parseEntries(Element listXml)
    {
        // Matches cached-structure elements at any depth below the list, in document order.
        NodeList entriesXml = listXml.getElementsByTagName(ENTRY_TAG);
        List result = new ArrayList(entriesXml.getLength());
        for (int i = 0; i < entriesXml.getLength(); i++)
        {
            Element entryXml = (Element) entriesXml.item(i);
            try
            {
                result.add(parseEntry(entryXml));
            }
            catch (StructureException x)
            {
                LOGGER.error("Error parsing cached client structure. Ignored this one.", x);
            }
        }

        return result;
    }

    public static Element writeEntries(List list, Document doc)
    {
        Element result = doc.createElement(LIST_TAG);
        for (Iterator listIter = list.iterator(); listIter.hasNext();)
        {
            CachedStructure entry = (CachedStructure) listIter.next();
            Element entryXml = writeEntry(entry, doc);
            result.appendChild(entryXml);
        }

        return result;
    }
}
