/*
 * Checks what Debug appends to PaviJava.log in the working directory. appendedBy records the
 * file's length before the action and returns only the bytes added after it, so lines left by
 * earlier runs don't matter. Debug.disableAsserts is static, so enableAsserts resets it after each
 * test.
 */
package com.welvedor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class DebugTest {

    static final File LOG = new File("PaviJava.log");

    static String appendedBy(Runnable action) throws IOException {
        long before = LOG.length();
        action.run();
        byte[] all = Files.readAllBytes(LOG.toPath());
        return new String(all, (int) before, all.length - (int) before);
    }

    @After
    public void enableAsserts() {
        Debug.disableAsserts = false;
    }

    @Test
    public void contextLineLandsInPaviJavaLog() throws IOException {
        String line = appendedBy(() -> Debug.println(12, "done"));
        // The expected line is the date and time, a tab, "#" and the context number, the message,
        // then a line break.
        assertTrue(line, line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\t#12 done\\R"));
    }

    @Test
    public void failedAssertionLogsItsMessageUnlessDisabled() throws IOException {
        assertTrue(appendedBy(() -> Debug.assertion(false, "broken")).endsWith("\tbroken" + Log.lineSeparator));
        assertEquals("", appendedBy(() -> Debug.assertion(true, "fine")));
        Debug.disableAsserts = true;
        // Once asserts are disabled, even a failing assertion writes nothing.
        assertEquals("", appendedBy(() -> Debug.assertion(false, "silenced")));
    }
}
