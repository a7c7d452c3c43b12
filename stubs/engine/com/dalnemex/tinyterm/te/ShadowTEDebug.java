/*
 * Stand-in for the tracing part of the native engine (libcen), which can't be had here: a
 * Robolectric shadow of TEDebug's native methods. A trace whose mask bit is set is appended to the
 * output file when the route includes Routes.kFile.
 */
package com.dalnemex.tinyterm.te;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@Implements(TEDebug.class)
public class ShadowTEDebug {
    private static int mask;
    private static int route;
    private static boolean showTime;
    private static String outputFile;

    @Implementation
    protected static void setMask(int traceMask) { mask = traceMask; }

    @Implementation
    protected static void setRoute(int traceRoute) { route = traceRoute; }

    @Implementation
    protected static void setShowTraceTime(boolean show) { showTime = show; }

    @Implementation
    protected static void setOutputFile(String path) { outputFile = path; }

    @Implementation
    protected static synchronized void trace(int traceMask, String output) {
        if ((mask & traceMask) == 0 || (route & TEDebug.Routes.kFile) == 0 || outputFile == null)
            return;
        try (FileWriter writer = new FileWriter(outputFile, true)) {
            if (showTime)
                writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ", Locale.US).format(new Date()));
            writer.write(output);
        } catch (IOException e) {
            // A trace that can't be written is dropped.
        }
    }
}
