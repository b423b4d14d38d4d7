/*
 * Writes debug text through a new Log made on each call for one fixed file name, set to level 2
 * and one format before writing; the context overloads prefix "#" and the number.
 */
package com.welvedor.util;

/**
  * Simple ToolKit class to write messages to the log file.
  *
  *  Messages can be contextual or simple text.
  */
public class Debug {

    /**
     * When true, assertion returns at once and logs nothing.
     */
    static public boolean disableAsserts = false;

    static public void println(String message)  {
        String myFileName = "PaviJava.log";
        Log LogPtr = new Log(myFileName);
        LogPtr.logLevel = 2;
        LogPtr.setLogStringFormat("%d %t\t%m");
        LogPtr.writeToLog(2,message+ System.getProperty("line.separator"));
    }

    static public void print(String message)  {
        String myFileName = "PaviJava.log";
        Log LogPtr = new Log(myFileName);
        LogPtr.logLevel = 2;
        LogPtr.setLogStringFormat("%d %t\t%m");
        LogPtr.writeToLog(2,message);
    }

    static public void println(int Ctx,String message)  {
        println("#"+Ctx + " " + message);
    }

    static public void print(int Ctx,String message)  {
        print("#"+Ctx + " " + message);
    }

    /**
     * A failed assertion only logs its message and never throws; a null message logs nothing.
     */
    static public void assertion(boolean assertion, String message)  {
        if(disableAsserts) return;
        if(!assertion) {
            if(message != null) println(message);
        }
    }

}
