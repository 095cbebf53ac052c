/*
 * Tests the structure tools on three fixed files. DirectoryStructureBuilder scans a folder, prints
 * a structure to standard output and writes a .cache.meta into that folder. ZipStructureBuilder
 * turns a zip into module XML. Each output is read back with StructureReader and compared by path
 * with sizes and MD5s computed from the same bytes. A last test checks that a ClientStructure
 * holding some files inside a module equals, hashes like and sizes like one listing the same files
 * loose.
 */
package com.ca.client.updater.tools;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ca.client.updater.CachedStructure;
import com.ca.client.updater.FileSystemInstallationConnector;
import com.ca.client.updater.model.ClientFile;
import com.ca.client.updater.model.ClientStructure;
import com.ca.client.updater.model.FileData;
import com.ca.client.updater.model.FileGroup;
import com.ca.client.updater.model.Version;
import com.ca.client.updater.xml.CacheMetaXml;
import com.ca.client.updater.xml.CachedStructures;
import com.ca.client.updater.xml.StructureReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StructureToolsTest
{
    @TempDir
    Path tmp;

    /**
     * One file in a subfolder and one with a 0xff byte, so paths and binary content are both
     * covered; "version" supplies the 1.2.3 asserted below.
     */
    private final Map<String, byte[]> content = Map.of(
            "version", "1.2.3\n".getBytes(UTF_8),
            "a.txt", "hello".getBytes(UTF_8),
            "sub/b.bin", new byte[] {0, 1, 2, (byte) 0xff});

    @Test
    void directoryBuilderWritesStructureAndCacheMeta() throws Exception
    {
        Path dir = tmp.resolve("client");
        for (Map.Entry<String, byte[]> e : content.entrySet())
        {
            // For the top-level files the parent is the folder itself, which this creates on the
            // first pass.
            Files.createDirectories(dir.resolve(e.getKey()).getParent());
            Files.write(dir.resolve(e.getKey()), e.getValue());
        }
        Path config = tmp.resolve("config.xml");
        // Only marks sub/b.bin ignore-if-exists; the assertion on expectedData shows its zero size
        // and checksum do not replace the measured values.
        Files.writeString(config, "<module><files><file clientPath=\"sub/b.bin\" size=\"0\" checkSum=\"0\""
                + " ignore-if-exists=\"true\"/></files></module>");

        // The builder initializes the FileSystemInstallationConnector singleton, which allows one per JVM.
        Field instance = FileSystemInstallationConnector.class.getDeclaredField("INSTANCE");
        // Reflection because the field is private; clearing it before and after the run lets this
        // builder and later code each initialize their own connector.
        instance.setAccessible(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        try
        {
            instance.set(null, null);
            // The builder prints the structure to standard output, so it is captured here and
            // restored in finally even if main throws.
            System.setOut(new PrintStream(out, true));
            DirectoryStructureBuilder.main(new String[] {dir.toString(), "linux", "config=" + config});
        }
        finally
        {
            System.setOut(stdout);
            instance.set(null, null);
        }

        ClientStructure structure = new StructureReader().readStructure(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(Version.parse("1.2.3"), structure.getVersion());
        assertEquals(expectedData(), dataByPath(structure.getFiles()));
        assertEquals(List.of("sub/b.bin"), structure.getFiles().stream()
                .filter(ClientFile::isIgnoreIfExists).map(ClientFile::getPath).collect(Collectors.toList()));

        // The meta file lands in the scanned folder and must hold exactly one entry, equal to the
        // printed structure.
        List entries = CachedStructures.parseEntries(
                CacheMetaXml.read(new ByteArrayInputStream(Files.readAllBytes(dir.resolve(".cache.meta")))));
        assertEquals(1, entries.size());
        assertEquals(structure, ((CachedStructure) entries.get(0)).getStructure());
    }

    @Test
    void zipBuilderWritesModuleOfZipFiles() throws Exception
    {
        Path zip = tmp.resolve("dist.zip");
        try (ZipOutputStream zout = new ZipOutputStream(Files.newOutputStream(zip)))
        {
            // A directory entry first; since the module must match exactly the three files, the
            // builder has to skip it.
            zout.putNextEntry(new ZipEntry("sub/"));
            for (Map.Entry<String, byte[]> e : content.entrySet())
            {
                zout.putNextEntry(new ZipEntry(e.getKey()));
                zout.write(e.getValue());
            }
        }
        Path xml = tmp.resolve("module.xml");
        ZipStructureBuilder.main(new String[] {zip.toString(), xml.toString(), "linux"});

        FileGroup module = new StructureReader().readModule(new ByteArrayInputStream(Files.readAllBytes(xml)));
        assertEquals(expectedData(), dataByPath(module.getFiles()));
    }

    @Test
    void structureOfModulesEqualsTheSameFilesLooseAndSumsTheirSizesPastTwoGigabytes()
    {
        // As the server groups into modules the files that an installation's .cache.meta lists loose
        ClientFile runtime = new ClientFile("runtime/lib/modules", new FileData(3L << 30, BigInteger.ONE));
        ClientFile app = new ClientFile("app/client.jar", new FileData(1L << 30, BigInteger.TWO));
        Version version = Version.parse("1.2.3");
        ClientStructure loose = new ClientStructure(version, List.of(runtime, app), List.of());
        // The module's download URL takes no part in the equality asserted below.
        ClientStructure modules = new ClientStructure(version, List.of(app),
                List.of(new FileGroup(List.of(runtime), List.of("https://host/runtime.zip"))));

        assertEquals(loose, modules);
        // Equal hash codes keep equals and hashCode consistent for these two shapes.
        assertEquals(loose.hashCode(), modules.hashCode());
        assertEquals(4L << 30, modules.getTotalSize());
    }

    private Map<String, FileData> expectedData() throws Exception
    {
        Map<String, FileData> result = new HashMap<>();
        for (Map.Entry<String, byte[]> e : content.entrySet())
        {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(e.getValue());
            result.put(e.getKey(), new FileData(e.getValue().length, new BigInteger(1, md5)));
        }
        return result;
    }

    private static Map<String, FileData> dataByPath(Collection<ClientFile> files)
    {
        // toMap throws on a repeated path, so a structure listing a file twice fails instead of
        // merging.
        return files.stream().collect(Collectors.toMap(ClientFile::getPath, ClientFile::getData));
    }
}
