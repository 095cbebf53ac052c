/*
 * Adapts one CachedStructure to the XmlWriter strategy so that the meta file gets a list element
 * holding a single cached entry.
 */
package com.ca.client.updater.tools;

import com.ca.client.updater.CachedStructure;
import com.ca.client.updater.xml.CachedStructures;
import com.ca.client.updater.xml.XmlWriter;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class CachedListWriter implements XmlWriter
{
    final CachedStructure entry;
    final DirectoryStructureBuilder outer;

    CachedListWriter(DirectoryStructureBuilder outer, CachedStructure cached)
    {
        this.outer = outer;
        this.entry = cached;
    }

    @Override
    public Element toElement(Document doc)
    {
        // writeEntries only accepts a list, so the entry is wrapped in one; the result is a
        // cached-structures-list with one cached-structure child.
        List list = new ArrayList(1);
        list.add(entry);
        return CachedStructures.writeEntries(list, doc);
    }
}
