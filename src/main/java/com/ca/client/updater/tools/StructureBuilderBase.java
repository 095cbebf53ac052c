/*
 * Turns file contents into ClientFile entries for the structure builders. Subclasses pass each
 * file's path and stream to createEntry. createEntry converts separators for the platform, hashes
 * the stream with checksumProvider, and merges the default attributes (restart flag, and chmod
 * outside Windows) with those of a matching config entry loaded earlier through setEntries.
 */
package com.ca.client.updater.tools;

import com.ca.client.updater.ByteSink;
import com.ca.client.updater.ByteSinkProvider;
import com.ca.client.updater.connectors.Md5ChecksumProvider;
import com.ca.client.updater.model.ClientFile;
import com.ca.client.updater.model.ClientStructure;
import com.ca.client.updater.model.FileData;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StructureBuilderBase
{
    protected final String platform;
    protected final boolean restart;
    protected final int chmod;

    /**
     * Holds config entries keyed by each ClientFile's path exactly as stored. createEntry looks
     * them up after converting separators, so a key must use the platform's separator to match.
     */
    protected final Map entries = new HashMap();
    protected final ByteSinkProvider checksumProvider = new Md5ChecksumProvider();

    public StructureBuilderBase(String platform, boolean restart, int chmod)
    {
        this.platform = platform;
        this.restart = restart;
        this.chmod = chmod;
    }

    public void setEntries(Collection files)
    {
        // Replaces rather than adds: earlier config is dropped, and when two files share a path
        // the later one wins.
        entries.clear();
        for (Iterator fi = files.iterator(); fi.hasNext();)
        {
            ClientFile file = (ClientFile) fi.next();
            entries.put(file.getPath(), file);
        }
    }

    protected boolean isWindows()
    {
        // Only platform win, in any case, counts as Windows; mac, null and any other value do not.
        return "win".equalsIgnoreCase(platform);
    }

    protected FileData computeChecksum(InputStream in) throws IOException
    {
        ByteSink sink = checksumProvider.getSink();

        byte buf[] = new byte[1024];
        long size = 0;
        int len;
        // Reads until the stream ends with -1. A 2500-byte stream might arrive as 1024, 1024 and
        // 452 bytes, giving size 2500 and one checksum over all of them. The stream is not closed
        // here.
        while ((len = in.read(buf)) >= 0)
        {
            size += len;
            sink.writeBytes(buf, 0, len);
        }

        return new FileData(size, sink.toBigInteger());
    }

    protected ClientFile createEntry(String name, InputStream in) throws IOException
    {
        if (isWindows())
        {
            name = name.replace("/", "\\");
        }

        FileData data = computeChecksum(in);
        // The lookup uses the converted name, so on Windows a config path must use backslashes.
        ClientFile orig = (ClientFile) entries.get(name);

        Map attributes = new HashMap();
        if (restart)
        {
            attributes.put(ClientStructure.RESTART_KEY, String.valueOf(Boolean.TRUE));
        }
        if (!isWindows())
        {
            attributes.put(ClientStructure.CHMOD_KEY, String.valueOf(chmod));
        }
        // Config attributes are added last, so they override the defaults; for example, a config
        // chmod of 700 replaces the builder's value.
        if (orig != null)
        {
            attributes.putAll(orig.getAttributes());
        }

        return new ClientFile(name, data, attributes);
    }
}
