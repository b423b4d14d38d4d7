package com.welvedor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class summarize the function to Read/write in an INI file.
 */
public class IniFile {
    /**
     * These fields are static and reassigned by every write call, so calls must not overlap.
     */
    public static String strFilename;
    public static String secName;
    public static String keyName;
    public static String addStr;
    public static String defStr;
    public static RandomAccessFile raf;
    public static RandomAccessFile rtp;
    public static File handleTempFile;

    /**
     * WritePrivateProfileString
     * Function to add or modify a key value in a given section.
     *
     * @param sectionName - section name.
     * @param key         - key name.
     * @param addValue    - key value.
     * @param fileName    - file path.
     */
    public static boolean writePrivateProfileString(String sectionName, String key, String addValue, String fileName) {
        strFilename = fileName;
        secName = sectionName;
        keyName = key;
        addStr = addValue;
        String temp = "";

        boolean flag = false;
        // The name is fixed and the file sits beside the INI file, so renaming it onto the INI file
        // stays on one volume; a file left by an earlier call is deleted first.
        String strTempFilename = "pavi$$$$.tmp";
        try {
            // creating temp file
            handleTempFile = new File(new File(strFilename).getAbsoluteFile().getParentFile(), strTempFilename);
            if (handleTempFile.exists()) {
                handleTempFile.delete();
            }

            // creating original/temp file handles
            raf = new RandomAccessFile(strFilename, "rw");
            rtp = new RandomAccessFile(handleTempFile, "rw");

            String line = null;
            int    eqIndex;

            // RandomAccessFile.readLine maps each byte to one char and writeBytes keeps the low
            // byte, so single-byte text is copied unchanged, with every line ending in "\r\n".
            while ((line = raf.readLine()) != null) {
                rtp.writeBytes(line + "\r\n"); // writing data into file
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    String option = line.substring(1, line.length() - 1);
                    if (option.equalsIgnoreCase(secName)) {
                        while ((line = raf.readLine()) != null) {
                            line = line.trim();
                            // the next section definition ends the matching section
                            if (line.startsWith("[")) break;
                            // lines without a key, such as comments and blank lines, are copied
                            if ((eqIndex = line.indexOf('=')) != -1) {
                                temp = line.substring(0, eqIndex);

                                // The key match ignores case, and the replaced line keeps the key
                                // spelling found in the file.
                                if (temp.equalsIgnoreCase(keyName)) {
                                    rtp.writeBytes(temp + "=" + addStr + "\r\n"); // writing data into file
                                    flag = true;
                                } else {
                                    rtp.writeBytes(line + "\r\n"); // writing data into file
                                }
                            } else {
                                rtp.writeBytes(line + "\r\n"); // writing data into file
                            }
                        } // end while

                        // If the key was absent from the matching section, it is appended after
                        // the lines copied from that section.
                        if (!flag) {
                            // new key and value
                            rtp.writeBytes(keyName + "=" + addStr + "\r\n"); // writing data into file
                            flag = true;
                        }
                        // the header that ended the section, and the rest of the file, are copied as they are
                        if (line != null) rtp.writeBytes(line + "\r\n");
                    }
                }
            } // end main outer while loop

            // flag is still false only when no matching header was seen, so a new section holding
            // the key is added at the end.
            if (!flag) {
                // section not found
                rtp.writeBytes("[" + secName + "]" + "\r\n"); // writing data into file
                rtp.writeBytes(keyName + "=" + addStr + "\r\n"); // writing data into file
            }

            rtp.close(); // closing the temp file
            raf.close(); // closing the file
        } catch (IOException e) {
            // the INI file is kept as it is when it could not be read or copied
            return false;
        }

        /* file create/ delete operations  */
        File handleFilename = new File(strFilename); // *.ini file to be saved
        if (!handleFilename.delete()) {
            // deleting old ini file
            System.out.println("It could not delete" + strFilename);
        }

        // renaming temp file to ini file
        flag = handleTempFile.renameTo(handleFilename);

        return flag;
    } // End of WritePrivateProfileString

    /**
     * GetPrivateProfileString
     * function to return values which are stored in INI files.
     *
     * @param sectionName  - section name.
     * @param keyName      - key to be searched.
     * @param defaultValue - default value if no key, no value or no section was found.
     * @param fileName     - file path.
     */
    public static String getPrivateProfileString(String sectionName, String keyName, String defaultValue, String fileName) {
        try {
            // handles
            FileReader     fr       = new FileReader(fileName);
            BufferedReader br       = new BufferedReader(fr);

            String line             = null;
            String currentSection   = null;
            String key              = null;
            String keyValue         = null;

            // read first line
            line = br.readLine();

            // Keep looking unless all lines have been read or the key was found
            sections: while (line != null) {
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    // found a section name
                    currentSection = line.substring(1, (line.length() - 1));
                    // Section names are compared ignoring case, using the text between the
                    // brackets of the trimmed line.
                    if (currentSection.equalsIgnoreCase(sectionName)) {
                        // the correct section

                        // read next line
                        while ((line = br.readLine()) != null) {
                            // trim whitespace from start & end
                            line = line.trim();

                            // A header inside the section ends it; continuing with that header
                            // still in line lets the outer loop check it, so a repeated section
                            // name is searched too.
                            if (line.startsWith("[")) {
                                // start of new section: let the outer loop handle it
                                continue sections;
                            } else {
                                // The key is the untrimmed text before the first '=', so "name =
                                // x" gives "name " and does not match "name"; a line without '='
                                // makes substring throw and leaves key null.
                                key = null;
                                try {
                                    // key
                                    key = line.substring(0, line.indexOf("="));
                                } catch (IndexOutOfBoundsException e) {}

                                if ((key != null) && (key.equalsIgnoreCase(keyName))) {
                                    // extracting value of
                                    try {
                                        // The value is everything after the first '=', e.g.
                                        // "a=b=c" gives "b=c".
                                        keyValue = line.substring(line.indexOf("=") + 1);
                                    } catch (IndexOutOfBoundsException e) {}

                                    // closing all handles
                                    br.close();
                                    fr.close();

                                    // An empty value returns the default, the same as a missing
                                    // key.
                                    return keyValue != null && !keyValue.equals("") ? keyValue : defaultValue;
                                }
                            }

                        } // end of inner while

                        // end of file reached
                        continue sections;
                    }

                    // keep looking for a section
                    line = br.readLine();
                } else {
                    line = br.readLine();
                }
            } // end main outer while loop

            // closing all handles
            br.close();
            fr.close();

            return defaultValue;
        } catch (Exception e) {
            // Any error, such as a missing file, prints the stack trace and returns the default.
            e.printStackTrace();
        }
        return defaultValue;
    } // End of GetPrivateProfileString

}
