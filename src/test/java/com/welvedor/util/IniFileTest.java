/*
 * Checks IniFile's profile functions on real files in a temporary folder under target. Writes are
 * expected to match section and key names regardless of case and to replace a value in place. A
 * new key goes at the end of its section, a new section goes at the end of the file, and the whole
 * file is rewritten with CRLF line endings. Reads give the default for a missing key, section or
 * file, and for an empty value.
 */
package com.welvedor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IniFileTest {

    // Under target/; IniFile writes its temporary file beside the INI file.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder(new File("target"));

    @Test
    public void writesChangesAndAddsKeysAndSections() throws IOException {
        String ini = new File(folder.getRoot(), "pavi.ini").getPath();
        // The file does not exist yet; the first write creates it and returns true.
        assertTrue(IniFile.writePrivateProfileString("Server", "port", "2323", ini));
        assertEquals("2323", IniFile.getPrivateProfileString("Server", "port", "none", ini));

        // "server" and "PORT" match the existing names despite their case, so 513 replaces 2323
        // and the original spelling is kept.
        IniFile.writePrivateProfileString("server", "PORT", "513", ini);
        IniFile.writePrivateProfileString("Server", "host", "localhost", ini);
        IniFile.writePrivateProfileString("Log", "level", "3", ini);
        assertEquals("[Server]\r\nport=513\r\nhost=localhost\r\n[Log]\r\nlevel=3\r\n",
                new String(Files.readAllBytes(new File(ini).toPath())));
    }

    @Test
    public void missingKeySectionOrFileGivesTheDefault() throws IOException {
        File file = folder.newFile("a.ini");
        Files.write(file.toPath(), "[A]\nx=1\nempty=\n".getBytes());
        assertEquals("none", IniFile.getPrivateProfileString("A", "y", "none", file.getPath()));
        // An empty value counts as missing.
        assertEquals("none", IniFile.getPrivateProfileString("A", "empty", "none", file.getPath()));
        assertEquals("none", IniFile.getPrivateProfileString("B", "x", "none", file.getPath()));
        assertEquals("none", IniFile.getPrivateProfileString("A", "x", "none", file.getPath() + ".missing"));
    }

    @Test
    public void writingIntoASectionKeepsTheSectionsThatFollow() throws IOException {
        File file = folder.newFile("b.ini");
        Files.write(file.toPath(), "[A]\n; x of A\nx=1\n\n[B]\ny=2\n".getBytes());
        IniFile.writePrivateProfileString("A", "x", "5", file.getPath());
        IniFile.writePrivateProfileString("A", "z", "6", file.getPath());
        // The comment and the blank line stay in place. The new key z goes after the blank line
        // and just before [B], and every LF becomes CRLF.
        assertEquals("[A]\r\n; x of A\r\nx=5\r\n\r\nz=6\r\n[B]\r\ny=2\r\n", new String(Files.readAllBytes(file.toPath())));
        assertEquals("2", IniFile.getPrivateProfileString("B", "y", "none", file.getPath()));
    }

    @Test
    public void writingAFileOnAnotherVolumeThanTheWorkingDirectoryKeepsIt() throws IOException {
        File shm = new File("/dev/shm");
        // Runs only where /dev/shm sits on a different file store than target, so the write must
        // work when the INI file and the working directory are on different volumes.
        Assume.assumeTrue(shm.isDirectory()
                && !Files.getFileStore(shm.toPath()).equals(Files.getFileStore(new File("target").toPath())));
        File file = File.createTempFile("pavi", ".ini", shm);
        try {
            Files.write(file.toPath(), "[A]\nx=1\n".getBytes());
            assertTrue(IniFile.writePrivateProfileString("A", "x", "5", file.getPath()));
            assertEquals("5", IniFile.getPrivateProfileString("A", "x", "none", file.getPath()));
        } finally {
            file.delete();
        }
    }
}
