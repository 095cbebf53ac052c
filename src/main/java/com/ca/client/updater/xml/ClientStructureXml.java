/*
 * Maps the client structure model to DOM elements and back. A client-structure element carries a
 * version attribute, a files element of file entries and a modules element of module entries. Each
 * module holds download elements with a url attribute, plus its own files element. Each file
 * stores its path, its decimal size and its hexadecimal checksum as attributes, and any extra
 * ClientFile attributes are written alongside and read back as markers. Parsing looks only at
 * direct child elements through getChildElements, and merges the contents of several files or
 * modules wrappers.
 */
package com.ca.client.updater.xml;

import com.ca.client.updater.model.ClientFile;
import com.ca.client.updater.model.ClientStructure;
import com.ca.client.updater.model.ClientStructureBuilder;
import com.ca.client.updater.model.FileData;
import com.ca.client.updater.model.FileGroup;
import com.ca.client.updater.model.Version;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helper class for reading and writing client structure XML
 */
public final class ClientStructureXml
{
    private static final transient Logger LOGGER = LoggerFactory.getLogger(ClientStructureXml.class);

    public static final String CLIENT_STRUCTURE_TAG = "client-structure";

    public static final String MODULES_TAG = "modules";
    public static final String MODULE_TAG = "module";

    private static final String FILE_TAG = "file";
    private static final String FILES_TAG = "files";
    private static final String DOWNLOAD_TAG = "download";

    private static final String VERSION_TAG = "version";

    private static final String CLIENT_PATH_TAG = "clientPath";
    private static final String CHECKSUM_TAG = "checkSum";
    private static final String SIZE_TAG = "size";
    private static final String URL_TAG = "url";

    private ClientStructureXml()
    {
    }


    /**
     * Every attribute is first copied and the three standard ones are then removed, so only the
     * extra attributes, such as those createEntry adds, remain as markers.
     */
    private static ClientFile parseFile(Element file)
    {
        // Get and remove standard attributes
        NamedNodeMap attributes = file.getAttributes();
        Map markers = new HashMap();
        for (int i = 0; i < attributes.getLength(); i++)
        {
            Attr attribute = (Attr) attributes.item(i);
            markers.put(attribute.getName(), attribute.getValue());
        }

        markers.remove(CLIENT_PATH_TAG);
        markers.remove(CHECKSUM_TAG);
        markers.remove(SIZE_TAG);

        // Size is parsed as a decimal long and the checksum as hexadecimal, so checkSum ff gives
        // 255. Malformed values throw an unchecked NumberFormatException.
        return new ClientFile(file.getAttribute(CLIENT_PATH_TAG),
                new FileData(Long.parseLong(file.getAttribute(SIZE_TAG)), new BigInteger(file.getAttribute(CHECKSUM_TAG), 16)),
                markers);
    }

    public static FileGroup parseModule(Element module)
    {
        // Only direct children count. A module may have several files elements, and their file
        // entries are merged in document order.
        List fileListTags = getChildElements(module, FILES_TAG);
        List urlStrings = getDownloadUrls(module, DOWNLOAD_TAG);

        List structureList = new ArrayList();

        for (Iterator ft = fileListTags.iterator(); ft.hasNext();)
        {
            Element filesTag = (Element) ft.next();
            List fileTags = getChildElements(filesTag, FILE_TAG);
            for (Iterator it = fileTags.iterator(); it.hasNext();)
            {
                Element file = (Element) it.next();
                structureList.add(parseFile(file));
            }
        }

        return new FileGroup(structureList, urlStrings);
    }

    /**
     * Writes to <module></module>
     *
     * @param module FileGroup
     * @param doc Document
     * @return Element
     */
    public static Element writeModule(FileGroup module, Document doc)
    {
        // Download elements come first, then a single files element; parseModule reads both kinds
        // whatever their order.
        Element result = doc.createElement(MODULE_TAG);
        for (Iterator di = module.getDownloadPaths().iterator(); di.hasNext();)
        {
            String download = (String) di.next();
            Element downloadElement = doc.createElement(DOWNLOAD_TAG);
            downloadElement.setAttribute(URL_TAG, download);
            result.appendChild(downloadElement);
        }

        Element filesElement = doc.createElement(FILES_TAG);
        result.appendChild(filesElement);
        for (Iterator fi = module.getFiles().iterator(); fi.hasNext();)
        {
            filesElement.appendChild(writeFile((ClientFile) fi.next(), doc));
        }

        return result;
    }

    public static ClientStructure parseClientStructure(Element clientStructure) throws StructureException
    {
        // The root must be named client-structure exactly, so a module root passed here is
        // rejected.
        if (!CLIENT_STRUCTURE_TAG.equals(clientStructure.getNodeName()))
        {
            throw new StructureException("Invalid client structure");
        }

        // The version attribute is trimmed before Version.parse.
        String versionString = clientStructure.getAttribute(VERSION_TAG);
        ClientStructureBuilder structureBuilder = new ClientStructureBuilder(Version.parse(versionString.trim()));

        List fileListTags = getChildElements(clientStructure, FILES_TAG);
        for (Iterator ft = fileListTags.iterator(); ft.hasNext();)
        {
            Element filesTag = (Element) ft.next();
            List fileTags = getChildElements(filesTag, FILE_TAG);
            for (Iterator it = fileTags.iterator(); it.hasNext();)
            {
                Element file = (Element) it.next();
                ClientFile clFile = parseFile(file);

                structureBuilder.addFile(clFile);
            }
        }

        // Each module element becomes one download of the structure, in document order.
        List moduleListTags = getChildElements(clientStructure, MODULES_TAG);
        for (Iterator mt = moduleListTags.iterator(); mt.hasNext();)
        {
            Element modulesTag = (Element) mt.next();
            List moduleTags = getChildElements(modulesTag, MODULE_TAG);
            for (Iterator ti = moduleTags.iterator(); ti.hasNext();)
            {
                Element moduleTag = (Element) ti.next();
                FileGroup module = parseModule(moduleTag);

                structureBuilder.addDownload(module);
            }
        }

        return structureBuilder.build();
    }

    private static List getDownloadUrls(Element module, String downloadTagName)
    {
        ArrayList urlStrings = new ArrayList();
        List dt = getChildElements(module, downloadTagName);
        for (Iterator it = dt.iterator(); it.hasNext();)
        {
            Element downLoad = (Element) it.next();
            urlStrings.add(downLoad.getAttribute(URL_TAG));
        }

        urlStrings.trimToSize();
        return urlStrings;
    }


    public static Element writeClientStructure(
            ClientStructure clientStructure,
            Document doc)
    {
        Element clientStructureXml = doc.createElement(CLIENT_STRUCTURE_TAG);

        // The version is written with toString, and parseClientStructure reads it back through
        // Version.parse after trimming.
        clientStructureXml.setAttribute(VERSION_TAG, clientStructure.getVersion().toString());

        Element files = doc.createElement(FILES_TAG);
        clientStructureXml.appendChild(files);
        for (Iterator fi = clientStructure.getFiles().iterator(); fi.hasNext();)
        {
            files.appendChild(writeFile((ClientFile) fi.next(), doc));
        }

        Element modules = doc.createElement(MODULES_TAG);
        clientStructureXml.appendChild(modules);
        for (Iterator mi = clientStructure.getDownloads().iterator(); mi.hasNext();)
        {
            modules.appendChild(writeModule((FileGroup) mi.next(), doc));
        }

        return clientStructureXml;
    }

    private static Element writeFile(ClientFile file, Document doc)
    {
        Element fileXml = doc.createElement(FILE_TAG);
        fileXml.setAttribute(CLIENT_PATH_TAG, file.getPath());
        fileXml.setAttribute(SIZE_TAG, String.valueOf(file.getData().size));
        fileXml.setAttribute(CHECKSUM_TAG, file.getData().checksum.toString(16));
        // Extra attributes are set after the standard ones, so an attribute named clientPath, size
        // or checkSum would replace that value.
        for (Iterator ai = file.getAttributes().entrySet().iterator(); ai.hasNext();)
        {
            Map.Entry next = (Map.Entry) ai.next();
            fileXml.setAttribute((String) next.getKey(), (String) next.getValue());
        }

        return fileXml;
    }

    /**
     * Unlike getElementsByTagName, this returns only immediate element children with exactly this
     * name, so same-named elements nested deeper are not picked up.
     */
    private static List getChildElements(Element element, String tag)
    {
        ArrayList children = new ArrayList();
        NodeList nl = element.getChildNodes();
        Node n;
        for (int i = 0; i < nl.getLength(); i++)
        {
            n = nl.item(i);
            if (n.getNodeType() == Element.ELEMENT_NODE && tag.equals(n.getNodeName()))
            {
                children.add(n);
            }
        }

        children.trimToSize();
        return children;
    }
}
