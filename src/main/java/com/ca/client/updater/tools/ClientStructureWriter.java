/*
 * Adapts a ClientStructure to the XmlWriter strategy. toElement delegates to ClientStructureXml,
 * which builds a client-structure element with its files and modules inside the given document.
 */
package com.ca.client.updater.tools;

import com.ca.client.updater.model.ClientStructure;
import com.ca.client.updater.xml.ClientStructureXml;
import com.ca.client.updater.xml.XmlWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ClientStructureWriter implements XmlWriter
{
    final ClientStructure structure;
    final DirectoryStructureBuilder outer;

    ClientStructureWriter(DirectoryStructureBuilder outer, ClientStructure structure)
    {
        this.outer = outer;
        this.structure = structure;
    }

    @Override
    public Element toElement(Document doc)
    {
        return ClientStructureXml.writeClientStructure(structure, doc);
    }
}
