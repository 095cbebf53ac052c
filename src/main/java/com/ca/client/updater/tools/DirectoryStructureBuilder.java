/*
 * Builds a ClientStructure that describes the files under a directory tree, and writes it as XML.
 * The constructor sets up a file-system connector over the directory. buildStructure takes the
 * version from that connector and walks the tree recursively, and each file is opened through the
 * connector and turned into a checksummed ClientFile by the inherited createEntry. Config entries
 * set through setEntries add per-file attributes. The command-line entry point writes a
 * single-entry cached list into the directory's cache meta file, then prints the structure XML to
 * standard output.
 */
package com.ca.client.updater.tools;

import com.ca.client.updater.ByteSinkProvider;
import com.ca.client.updater.CachedStructure;
import com.ca.client.updater.FileSystemInstallationConnector;
import com.ca.client.updater.connectors.Md5ChecksumProvider;
import com.ca.client.updater.model.ClientStructure;
import com.ca.client.updater.model.ClientStructureBuilder;
import com.ca.client.updater.model.FileGroup;
import com.ca.client.updater.xml.CacheMetaXml;
import com.ca.client.updater.xml.StructureException;
import com.ca.client.updater.xml.StructureReader;
import com.ca.client.proxy.pac.PacConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

/**
 * Utility class for building a client structure from an exploded directory
 */
public class DirectoryStructureBuilder extends StructureBuilderBase
{
    private final File directory;
    private final Path basePath;
    private final FileSystemInstallationConnector source;


    
    /**
     * Only the connector created in the constructor uses this provider; entry checksums come from
     * the inherited checksumProvider instead.
     */
    private ByteSinkProvider sourceChecksumProvider = new Md5ChecksumProvider();

    public static void main(String[] args) throws StructureException, IOException
    {
        File dir = new File(args[0]);
        String platform = args[1];
        String config = null;

        // Options after the first two are matched by prefix. Unknown options are ignored, and a
        // repeated config= keeps its last value.
        for (int i = 2; i < args.length; i++)
        {
            String arg = args[i];
            if (arg.startsWith("config="))
            {
                config = arg.substring("config=".length());
            }
        }

        DirectoryStructureBuilder builder = new DirectoryStructureBuilder(dir, platform);
        // A blank or whitespace-only config value counts as absent, and the path is trimmed before
        // it is opened.
        if (config != null && config.trim().length() > 0)
        {
            try (InputStream configIn = new FileInputStream(config.trim()))
            {
                FileGroup filesConfig = new StructureReader().readModule(configIn);

                builder.setEntries(filesConfig.getFiles());
            }
        }
        ClientStructure cs = builder.buildStructure();

        // The structure is stamped with the current time as its last usage; writeEntry then stores
        // it as a one-element cached-structures list.
        CachedStructure cached = new CachedStructure(cs, new Date(), "", "");

        // The meta file is written inside the scanned directory itself; scanDirectory skips that
        // name, so a later scan does not checksum it.
        try (OutputStream metaOut = new FileOutputStream(new File(dir, FileSystemInstallationConnector.CACHE_META_FILE_NAME)))
        {
            builder.writeEntry(cached, metaOut);
        }

        // The structure XML goes to standard output, after the meta file has been closed.
        builder.writeStructure(cs, System.out);
    }

    public DirectoryStructureBuilder(File directory, String platform)
    {
        // Restart is always on. The chmod value is 775 for platform mac in any case and 755
        // otherwise, and it is later written as the decimal text of this int.
        super(platform, true, "mac".equalsIgnoreCase(platform) ? 775 : 755);
        this.directory = directory;
        this.basePath = Paths.get(directory.toURI());

        // sourceChecksumProvider is already set at this point, because field initializers run
        // after the super call and before the rest of this body.
        this.source = FileSystemInstallationConnector.initialize(directory, sourceChecksumProvider,
                new PacConfig(), false);
    }

    public ClientStructure buildStructure() throws IOException
    {
        // The structure version comes from the connector and is not computed from the scanned
        // files.
        ClientStructureBuilder builder = new ClientStructureBuilder(source.getVersion());

        scanDirectory(builder, directory);

        return builder.build();
    }

    /**
     * Writes the structure as XML to the given stream
     * @param structure ClientStructure
     * @param out OutputStream
     */
    public void writeStructure(ClientStructure structure, OutputStream out)
    {
        try
        {
            CacheMetaXml.write(new ClientStructureWriter(this, structure), out);
        }
        catch (ParserConfigurationException | TransformerException x)
        {
            // Checked XML setup and transform failures are rethrown unchecked, so callers handle
            // no checked exception.
            throw new RuntimeException(x);
        }
    }

    public void writeEntry(CachedStructure entry, OutputStream out)
    {
        try
        {
            CacheMetaXml.write(new CachedListWriter(this, entry), out);
        }
        catch (ParserConfigurationException | TransformerException x)
        {
            throw new RuntimeException(x);
        }
    }

    /**
     * Recurses depth-first. Directories add no entries of their own; only their files do. Paths
     * stay relative to the root given to the constructor, not to dir.
     */
    private void scanDirectory(ClientStructureBuilder structureBuilder, File dir) throws IOException
    {
        File children[] = dir.listFiles();
        for (int i = 0; i < children.length; i++)
        {
            File file = children[i];
            if (file.isDirectory())
            {
                scanDirectory(structureBuilder, file);
            }
            else
            {
                Path filePath = Paths.get(file.toURI());
                // Backslashes become forward slashes so that keys have one form on any host; for
                // example, lib\x.jar becomes lib/x.jar.
                String path = basePath.relativize(filePath).toString().replaceAll("\\\\", "/");

                // The whole relative path is compared, ignoring case, so only the meta file at the
                // root is skipped.
                if (!FileSystemInstallationConnector.CACHE_META_FILE_NAME.equalsIgnoreCase(path))
                {
                    InputStream in = null;
                    try
                    {
                        in = source.openResource(path);
                        // createEntry reads the stream to its end to get the size and checksum.
                        // The finally block closes the stream even when reading fails.
                        structureBuilder.addFile(createEntry(path, in));
                    }
                    finally
                    {
                        if (in != null)
                        {
                            in.close();
                        }
                    }
                }
            }
        }
    }
}
