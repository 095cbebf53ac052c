/*
 * Tests two checks on update input, each rebuilt in a temporary folder. The first installs content
 * through a connector whose structure entry disagrees with the bytes in size or MD5; it expects an
 * exception, a matching failure message sent to the listener, and nothing listed afterwards. The
 * second runs the JDK's keytool and jarsigner to make a trusted keystore, a second keystore and
 * three jars: unsigned, signed by the trusted key, and signed by the other key. It then expects
 * the SecurityContext validator to accept only the jar signed by the trusted key, rejecting each
 * of the other two with its own message.
 */
package com.ca.client.updater;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.client.proxy.pac.PacConfig;
import com.ca.client.security.ProviderValidator;
import com.ca.client.security.SecurityContext;
import com.ca.client.ui.Messages;
import com.ca.client.updater.connectors.Md5ChecksumProvider;
import com.ca.client.updater.model.ClientFile;
import com.ca.client.updater.model.FileData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The checks an update rests on: each downloaded file against the size and MD5 of the structure
 * (FileSystemInstallationConnector.installFile), each downloaded jar against the keystore (the
 * updater's jar validator).
 */
class UpdateChecksTest {
    @TempDir
    Path dir;

    @Test
    void installFileRejectsAFileWithAWrongChecksumOrSize() throws Exception {
        FileSystemInstallationConnector connector = FileSystemInstallationConnector.initialize(dir.toFile(),
                new Md5ChecksumProvider(), new PacConfig(), true);
        byte[] content = "1.0.1\n".getBytes(UTF_8);
        // Signum 1 reads the 16 digest bytes as a non-negative number, so adding one gives a
        // checksum that is sure to differ from the real one.
        BigInteger md5 = new BigInteger(1, MessageDigest.getInstance("MD5").digest(content));
        List<String> outcomes = new ArrayList<>();
        // Records each outcome in call order, keeping "success" or the failure message; streamed
        // bytes are ignored.
        IterableActionListener listener = new IterableActionListener() {
            public void item(Object bytes) { }

            public void success(Object path) { outcomes.add("success"); }

            public void fail(Throwable t) { outcomes.add(t.getMessage()); }
        };

        // Each case breaks exactly one check. The first has the right size (6 bytes for "1.0.1\n")
        // with MD5 plus one; the second has the right MD5 with a size of 7.
        for (FileData wrong : List.of(new FileData(content.length, md5.add(BigInteger.ONE)),
                new FileData(content.length + 1, md5))) {
            ClientFile file = new ClientFile("version", wrong);
            // A fresh stream for each case, since installFile consumes the one it is given.
            assertThrows(RuntimeException.class,
                    () -> connector.installFile(file, new ByteArrayInputStream(content), listener));
        }
        // Two entries and no "success" means each case reached fail once, in the order of the list
        // above.
        assertEquals(2, outcomes.size(), outcomes.toString());
        assertTrue(outcomes.get(0).contains("wrong checksum"), outcomes.get(0));
        assertTrue(outcomes.get(1).contains("wrong size"), outcomes.get(1));
        // Copied into a list so the comparison holds whatever collection type listFiles returns.
        assertEquals(List.of(), new ArrayList<>(connector.listFiles()), "rejected files left in cache/");
    }

    @Test
    void jarValidatorAcceptsOnlyJarsSignedByAKeystoreCertificate() throws Exception {
        // The manifest and one entry make this a valid jar that jarsigner can sign twice below.
        File unsigned = dir.resolve("unsigned.jar").toFile();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(unsigned), manifest)) {
            jar.putNextEntry(new ZipEntry("client.txt"));
            jar.write("client".getBytes(UTF_8));
        }
        String keystore = dir.resolve("keystore").toString();
        String foreign = dir.resolve("foreign.p12").toString();
        // Two separate keystores with one key pair each; only the first becomes keystoreLocation,
        // so the second certificate is unknown to the validator.
        jdkTool("keytool", "-genkeypair", "-keystore", keystore, "-alias", "trusted", "-dname", "CN=Trusted");
        jdkTool("keytool", "-genkeypair", "-keystore", foreign, "-alias", "foreign", "-dname", "CN=Foreign");
        // The relative jar names resolve inside the temporary folder because jdkTool runs there.
        jdkTool("jarsigner", "-keystore", keystore, "-signedjar", "trusted.jar", "unsigned.jar", "trusted");
        jdkTool("jarsigner", "-keystore", foreign, "-signedjar", "foreign.jar", "unsigned.jar", "foreign");
        // Set before the validator is created, so it is in place whenever the keystore location is
        // read.
        System.setProperty("keystoreLocation", keystore);
        ProviderValidator validator = new SecurityContext().createValidator();

        // Passes when this call returns without an exception.
        validator.validateJar(url("trusted.jar"));
        // Compared with the message from Messages, so the test follows the bundle's wording rather
        // than a copy of it.
        assertEquals(Messages.getInstance().getMessage("VLD_CLASSES_UNSIGNED"),
                assertThrows(SecurityException.class, () -> validator.validateJar(url("unsigned.jar"))).getMessage());
        assertEquals(Messages.getInstance().getMessage("VLD_PROVIDER_UNTRUSTED"),
                assertThrows(SecurityException.class, () -> validator.validateJar(url("foreign.jar"))).getMessage());
    }

    private URL url(String name) throws Exception {
        return dir.resolve(name).toUri().toURL();
    }

    /**
     * Runs keytool or jarsigner of this JDK in the temporary folder, RSA keys and password changeit.
     */
    private void jdkTool(String tool, String... args) throws Exception {
        // Taken from java.home so the tools come from the JDK that runs the test.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/" + tool,
                "-storepass", "changeit"));
        if (tool.equals("keytool")) {
            // Options only keytool takes: a PKCS12 store with an RSA key, valid for two days,
            // which covers the test run.
            command.addAll(List.of("-storetype", "PKCS12", "-keyalg", "RSA", "-validity", "2"));
        }
        command.addAll(List.of(args));
        // Output and errors merge into one log named after the tool, so a failed run leaves its
        // output in the temporary folder.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve(tool + ".log").toFile()).start();
        // A nonzero exit code fails the test, with the full command as the message.
        assertEquals(0, process.waitFor(), String.join(" ", command));
    }
}
