/*
 * Bit flags select trace categories (Masks) and output targets (Routes) for the native tracer;
 * setMask and setRoute take OR-ed combinations. The public trace formats its message in Java and
 * passes the finished string to the private native overload.
 */
package com.dalnemex.tinyterm.te;

public class TEDebug {
    public static class Masks {
        /**
         * Flags can be combined. For example, kTraceCom | kTraceSSH = 2048 + 16384 = 18432.
         */
        public static final int kTraceTemp = (1 << 30);
        public static final int kTraceCom = (1 << 11);
        public static final int kTraceKeyboard = (1 << 8);
        public static final int kTraceKeyboard2 = (1 << 9);
        public static final int kTraceWindow = (1 << 18);
        public static final int kTracePrint = (1 << 13);
        public static final int kTraceComInput = (1 << 0);
        public static final int kTraceComOutput = (1 << 1);
        public static final int kTraceSSH = (1 << 14);
        public static final int kTraceFailure = (1 << 6);
    }
    public static class Routes {
        public static final int kFile = (1 << 2);
        public static final int kDebugger = (1 << 3);
        public static final int kLogcat = (1 << 4);
        public static final int kCallback = (1 << 5);
    }
    /**
     * Formats with the default locale before the native call. A format specifier without a
     * matching argument throws before anything is traced.
     */
    public static void trace(int traceMask, String fmt, Object... args) {
        String output = String.format(fmt, args);
        trace(traceMask, output);
    }

    public native static void setMask(int mask);
    public native static void setRoute(int route);
    public native static void setShowTraceTime(boolean showTime);
    public native static void setOutputFile(String path);
    private native static void trace(int traceMask, String output);
}
