/*
 * XmlWriter that renders the stored list of cached structure entries as one DOM element by handing
 * them to CachedStructures.writeEntries with the target document. The list is kept by reference,
 * so changes made before toElement runs appear in the output.
 */
package com.ca.client.updater;

import com.ca.client.updater.xml.CachedStructures;
import com.ca.client.updater.xml.XmlWriter;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class StructureXmlWriter implements XmlWriter {

    final List entries;
    final FileSystemInstallationConnector owner;

    StructureXmlWriter(FileSystemInstallationConnector owner, List entries) {
        this.owner = owner;
        this.entries = entries;
    }

    @Override
    public Element toElement(Document document) {
        return CachedStructures.writeEntries(entries, document);
    }

}
