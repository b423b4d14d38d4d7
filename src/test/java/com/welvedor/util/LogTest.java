/*
 * Checks Log against a byte stream and against files in a temporary folder. Covered are level
 * filtering, the %-token format, exception traces, and two Log objects appending to one file.
 * Daily names are covered too: the first write computes the dated name, and running
 * GetNewLogFileName clears it so the next write computes it again.
 */
package com.welvedor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogTest {

    static final String EOL = Log.lineSeparator;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void writesLeveledFormattedLinesToAFile() throws IOException {
        File file = new File(folder.getRoot(), "gateway.log");
        Log log = new Log(file.getPath());
        // The format adds nothing after the message, so the line separator has to be part of it.
        log.setLogStringFormat("[%l] %m" + EOL);
        log.logLevel = 3;
        log.message("started");
        // Debug is level 4, above logLevel 3, so this line is dropped.
        log.debug("hidden");
        log.error("failed");
        assertEquals("[MESSAGE] started" + EOL + "[ERROR] failed" + EOL, read(file));
    }

    @Test
    public void levelFilterAndExceptions() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Log log = new Log(new PrintStream(out));
        log.logLevel = 0;
        log.error("nothing at level 0");
        assertEquals("", out.toString());

        log.logLevel = 2;
        log.warning("kept");
        log.message("dropped");
        // Level 6 has no name, but it goes through the same check; 6 > 2 drops it.
        log.writeToLog(6, "dropped too");
        assertEquals("kept", out.toString());

        log.logLevel = 1;
        // The default "%m" format adds no separator, so the message, a line separator and the
        // trace come right after "kept".
        log.exception(new IllegalStateException("boom"), " trace:");
        assertTrue(out.toString().startsWith("kept trace:" + EOL + "java.lang.IllegalStateException: boom"));
        assertTrue(out.toString().contains("levelFilterAndExceptions"));
    }

    @Test
    public void formatTokens() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Log log = new Log(new PrintStream(out));
        log.logLevel = 4;
        log.setLogStringFormat("%d %t %l %T: %m 100% %x");
        log.debug("hi");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String line = out.toString();
        // A '%' followed by a space or by an unknown letter is copied with that character, so
        // "100% " and "%x" come out unchanged.
        assertTrue(line, line.matches(today + " \\d\\d:\\d\\d:\\d\\d DEBUG "
                + Thread.currentThread().getName() + ": hi 100% %x"));
    }

    @Test
    public void twoLogsAppendToOneFile() throws IOException {
        File file = new File(folder.getRoot(), "shared.log");
        new Log(file.getPath()).error("one;");
        new Log(file.getPath()).error("two;");
        // Each write opens the file for appending, so the second Log's text follows the first's.
        assertEquals("one;two;", read(file));
    }

    @Test
    public void dailyFileNameCarriesTheDateAndIsResetAtMidnight() throws IOException {
        File file = new File(folder.getRoot(), "daily.log");
        Log log = new Log(file.getPath());
        log.createDailyLogFiles(true);
        log.error("a");
        String today = file.getPath() + "." + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(today, log.timeLogFileName);
        assertEquals("a", read(new File(today)));
        // With daily files on, nothing is written to the base name itself.
        assertFalse(file.exists());

        // Running the midnight task now clears the cached name without waiting for midnight.
        new GetNewLogFileName(new Timer(true), log).run();
        assertNull(log.timeLogFileName);
        log.error("b");
        // The recomputed name is for the same day, so "b" lands in the same file.
        assertEquals("ab", read(new File(today)));
    }
}
