package com.welvedor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IniFileTest {

    // Under target/, beside the working directory where IniFile writes its temporary file.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder(new File("target"));

    @Test
    public void writesChangesAndAddsKeysAndSections() throws IOException {
        String ini = new File(folder.getRoot(), "pavi.ini").getPath();
        assertTrue(IniFile.writePrivateProfileString("Server", "port", "2323", ini));
        assertEquals("2323", IniFile.getPrivateProfileString("Server", "port", "none", ini));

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
        assertEquals("none", IniFile.getPrivateProfileString("A", "empty", "none", file.getPath()));
        assertEquals("none", IniFile.getPrivateProfileString("B", "x", "none", file.getPath()));
        assertEquals("none", IniFile.getPrivateProfileString("A", "x", "none", file.getPath() + ".missing"));
    }

    @Test
    public void writingIntoASectionKeepsTheSectionsThatFollow() throws IOException {
        File file = folder.newFile("b.ini");
        Files.write(file.toPath(), "[A]\nx=1\n[B]\ny=2\n".getBytes());
        IniFile.writePrivateProfileString("A", "x", "5", file.getPath());
        IniFile.writePrivateProfileString("A", "z", "6", file.getPath());
        assertEquals("[A]\r\nx=5\r\nz=6\r\n[B]\r\ny=2\r\n", new String(Files.readAllBytes(file.toPath())));
        assertEquals("2", IniFile.getPrivateProfileString("B", "y", "none", file.getPath()));
    }
}
