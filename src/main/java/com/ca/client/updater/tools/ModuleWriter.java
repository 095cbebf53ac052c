/*
 * Adapts a FileGroup to the XmlWriter strategy: toElement returns the module element that
 * ClientStructureXml builds, as ZipStructureBuilder writes to its output file.
 */
package com.ca.client.updater.tools;

import com.ca.client.updater.model.FileGroup;
import com.ca.client.updater.xml.ClientStructureXml;
import com.ca.client.updater.xml.XmlWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class ModuleWriter implements XmlWriter
{
    final FileGroup module;

    ModuleWriter(FileGroup module)
    {
        this.module = module;
    }

    @Override
    public Element toElement(Document doc)
    {
        return ClientStructureXml.writeModule(module, doc);
    }
}
