/*
 * Scans a distribution ZIP archive into a FileGroup module and writes it as module XML. The
 * command-line entry point reads the archive path, output file and platform, plus optional
 * restart, chmod and config options. It builds the inherited defaults from them and loads config
 * attributes through applyConfig. buildFromZip walks the archive entries in stream order, skips
 * folders, normalizes separators, and hands each entry's data to createEntry for its size,
 * checksum and attributes. The resulting group carries one fixed download string.
 */
package com.ca.client.updater.tools;

import com.ca.client.updater.model.FileGroup;
import com.ca.client.updater.xml.CacheMetaXml;
import com.ca.client.updater.xml.StructureException;
import com.ca.client.updater.xml.StructureReader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for scanning distribution ZIP file
 */
public class ZipStructureBuilder extends StructureBuilderBase
{
    private static final transient Logger LOGGER = LoggerFactory.getLogger(ZipStructureBuilder.class);


    /**
     * Arguments are the zip file, the output file and the platform, then any of restart=, config=
     * and chmod=. Each option is checked on its own, unknown options are ignored, and a repeated
     * option keeps its last value.
     */
    public static void main(String[] args) throws StructureException, IOException, ParserConfigurationException, TransformerException
    {
        String zipFile = args[0];
        String outputFile = args[1];
        String platform = args[2];
        String restartStr = null;
        String chmodStr = null;
        String config = null;

        for (int i = 3; i < args.length; i++)
        {
            String arg = args[i];
            if (arg.startsWith("restart="))
            {
                restartStr = arg.substring("restart=".length());
            }
            if (arg.startsWith("config="))
            {
                config = arg.substring("config=".length());
            }
            if (arg.startsWith("chmod="))
            {
                chmodStr = arg.substring("chmod=".length());
            }
        }

        boolean restart;
        if (restartStr == null)
        {
            restart = false;
        }
        else
        {
            // parseBoolean gives true only for the text true in any case; values such as yes or 1
            // give false.
            restart = Boolean.parseBoolean(restartStr);
        }

        int chmod;
        if (chmodStr == null)
        {
            // The default chmod is 664. It is held as a decimal int and written back as that text,
            // and a non-numeric chmod= value throws NumberFormatException.
            chmod = 664;
        }
        else
        {
            chmod = Integer.parseInt(chmodStr);
        }

        ZipStructureBuilder structureBuilder = new ZipStructureBuilder(platform, restart, chmod);
        if (config != null && config.trim().length() > 0)
        {
            try (FileInputStream configIn = new FileInputStream(config.trim()))
            {
                FileGroup filesConfig = new StructureReader().readModule(configIn);

                structureBuilder.applyConfig(filesConfig);
            }
        }
        FileGroup group = structureBuilder.buildFromZip(zipFile);

        FileOutputStream output = new FileOutputStream(outputFile);
        // The output document holds the single module element built by ModuleWriter.
        CacheMetaXml.write(new ModuleWriter(group), output, true);
        output.close();
    }

    public ZipStructureBuilder(String platform, boolean restart, int chmod)
    {
        super(platform, restart, chmod);
    }

    public void applyConfig(FileGroup filesConfig) throws FileNotFoundException, StructureException
    {
        this.setEntries(filesConfig.getFiles());
    }

    public FileGroup buildFromZip(String zipFile) throws IOException
    {
        ZipInputStream input = null;
        try
        {
            input = new ZipInputStream(new FileInputStream(zipFile));
            ArrayList list = new ArrayList(1);
            // The group's download list holds exactly this one string.
            list.add("__URL_PLACEHOLDER__");
            return new FileGroup(readZipEntries(input), list);
        }
        finally
        {
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (IOException x)
                {
                    LOGGER.warn("Error closing zip stream", x);
                }
            }
        }
    }



    private List readZipEntries(ZipInputStream input) throws IOException
    {
        List fileList = new ArrayList();
        ZipEntry entry;
        // getNextEntry positions the stream at the entry's data, and reads end at that entry's
        // end, so createEntry hashes one entry at a time.
        while ((entry = input.getNextEntry()) != null)
        {
            String name = entry.getName();
            if (entry.isDirectory())
            {
                // Skip a folder entry
                LOGGER.trace("Skipped folder " + name);
                continue;
            }

            // Separators are normalized for the target platform: for platform win, lib/a.dll
            // becomes lib\a.dll; otherwise, lib\a.so becomes lib/a.so.
            if (isWindows())
            {
                // Convert to windows path
                name = name.replace('/', '\\');
            }
            else
            {
                // Convert to unix path
                name = name.replace('\\', '/');
            }

            LOGGER.trace("Processing file " + name);
            // Entries are added in archive order.
            fileList.add(createEntry(name, input));
        }

        return fileList;
    }
}
