package com.welvedor.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

/**
 * Leveled log writing formatted lines to a stream or appending them to a file.
 *
 * A line of level N is written only when N <= logLevel: error 1, warning 2, message 3,
 * debug 4; a logLevel of 0 writes nothing.
 */
public class Log {

    static public final String lineSeparator = System.getProperty("line.separator");

    static final String DATE_FORMAT = "yyyy-MM-dd";

    static final String[] levelNames = { "ERROR", "WARNING", "MESSAGE", "DEBUG" };

    /**
     * The default 3 keeps errors, warnings and messages and drops debug lines.
     */
    public int logLevel = 3;

    /**
     * The file of the day when daily log files are on; null until the next write computes it,
     * and set back to null at midnight by GetNewLogFileName.
     */
    public String timeLogFileName;

    PrintStream stream;
    String fileName;
    /**
     * The default is the bare message, so lines run together unless the format adds a separator.
     */
    String logStringFormat = "%m";
    boolean dailyLogFiles = false;

    public Log(String fileName) {
        this.fileName = fileName;
    }

    public Log(PrintStream stream) {
        this.stream = stream;
    }

    /**
     * Sets the line format: %d date, %t time, %l level name, %T thread name, %m message; other
     * text is copied and nothing is added after it.
     */
    public void setLogStringFormat(String format) {
        logStringFormat = format;
    }

    /**
     * On a file log, writes to a file whose name carries the day's date.
     */
    public void createDailyLogFiles(boolean daily) {
        dailyLogFiles = daily;
    }

    public void error(String message) {
        writeToLog(1, message);
    }

    public void warning(String message) {
        writeToLog(2, message);
    }

    public void message(String message) {
        writeToLog(3, message);
    }

    public void debug(String message) {
        writeToLog(4, message);
    }

    /**
     * Writes the message and the exception's stack trace at error level.
     */
    public void exception(Exception e, String message) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        // The trace goes on the lines after the message and is written whenever errors are.
        writeToLog(1, message + lineSeparator + trace);
    }

    /**
     * Synchronized on this Log only, so two Logs writing one file are not ordered against each
     * other.
     */
    public synchronized void writeToLog(int level, String message) {
        // Levels above 4 are dropped like any other level over logLevel.
        if (level > logLevel) return;
        String line = format(level, message);
        if (stream != null) {
            stream.print(line);
            // Flushed at once so each line is visible as soon as it is written.
            stream.flush();
            return;
        }
        // The file is opened for each line, so several Log objects can append to one file.
        try (FileOutputStream out = new FileOutputStream(getLogFileName(), true)) {
            // Encoded in the platform default charset.
            out.write(line.getBytes());
        } catch (IOException e) {
            // A failed write goes to stderr and the line is lost; the caller is not told.
            e.printStackTrace();
        }
    }

    String getLogFileName() {
        if (!dailyLogFiles) return fileName;
        String name = timeLogFileName;
        if (name == null) {
            // The name is computed once and kept until the midnight task clears it.
            Calendar midnight = Calendar.getInstance();
            name = fileName + "." + new SimpleDateFormat(DATE_FORMAT).format(midnight.getTime());
            timeLogFileName = name;
            // Next local midnight: a write at 15:20 schedules the reset for 00:00:00.000 the
            // following day.
            midnight.add(Calendar.DATE, 1);
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);
            // A daemon timer, so a pending reset never keeps the JVM alive; each new name starts
            // another timer thread.
            Timer timer = new Timer(true);
            timer.schedule(new GetNewLogFileName(timer, this), midnight.getTime());
        }
        return name;
    }

    String format(int level, String message) {
        // One Date serves %d and %t, so the date and time in a line always agree.
        Date now = new Date();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < logStringFormat.length(); i++) {
            char c = logStringFormat.charAt(i);
            // A '%' as the last character is copied as is.
            if (c != '%' || i + 1 == logStringFormat.length()) {
                line.append(c);
                continue;
            }
            char token = logStringFormat.charAt(++i);
            switch (token) {
                case 'd': line.append(new SimpleDateFormat(DATE_FORMAT).format(now)); break;
                case 't': line.append(new SimpleDateFormat("HH:mm:ss").format(now)); break;
                // A level outside 1 to 4 is printed as its number.
                case 'l': line.append(level >= 1 && level <= 4 ? levelNames[level - 1] : String.valueOf(level)); break;
                case 'T': line.append(Thread.currentThread().getName()); break;
                case 'm': line.append(message); break;
                // An unknown token is kept with its '%': "%x" stays "%x" and "% " stays "% ".
                default:  line.append(c).append(token);
            }
        }
        return line.toString();
    }
}
