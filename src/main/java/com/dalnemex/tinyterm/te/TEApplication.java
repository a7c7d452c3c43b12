/*
 * Static bridge between the Android UI and a native terminal engine that runs on a single looper
 * thread. start() creates that TEThread, whose run() calls init(): the native environment is set
 * up, the blink timer starts, and then the native main runs. UI events such as keys, barcodes and
 * comm data are posted to that thread's handler, so the native entry points run there. Repaints,
 * the socket reader and the dialog helpers share the static fields below. The dialog helpers show
 * a PromptDialog on the main looper and block the engine thread until a button handler wakes it.
 */
package com.dalnemex.tinyterm.te;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.dalnemex.tinyterm.CenApplication;
import com.dalnemex.tinyterm.CenCustomException;
import com.dalnemex.tinyterm.CenTimer;
import com.dalnemex.tinyterm.Layout.Fragments.PromptDialog;
import com.dalnemex.tinyterm.Layout.Views.CenTEView;

import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TEApplication {
    public interface ConnectionCallback {
        void onConnect();
        void onDisconnect();
    }

    public native static void blinkTimerFired();
    public native static void doTest();
    public native static void main();
    public native static void waitOnSocket(int port);

    /**
     * Last cursor rectangle, stored by setCursorInfo and public for readers.
     */
    public static int cursorX;
    public static int cursorY;
    public static int cursorWidth;
    public static int cursorHeight;

    private static TEThread mTEThread;
    private static String rootPath = null;
    /**
     * Created at class load but only scheduled by init(), where every tick calls the native
     * blinkTimerFired.
     */
    private static CenTimer blinkTimer = new CenTimer();
    private static CenTimer updateTimer = null;

    /**
     * Bitmap the native engine draws into. It is replaced whenever onResize sees a new size.
     */
    public static Bitmap backingStore = null;

    private static int currentHeight = 0;
    private static int currentWidth  = 0;
    private static CenTEView teView = null;
    private static Thread readThread = null;
    /**
     * Volatile because reader threads poll it while other threads reassign it. 0 means no
     * connection.
     */
    private static volatile int readSocket = 0;
    /**
     * Set while a repaint is queued, so repeated setRepaint calls collapse into one draw.
     */
    private static boolean waitingToDraw = false;
    /**
     * Set while a haveCommData call is queued, so a busy socket queues at most one notification at
     * a time.
     */
    private static boolean dataInQueue = false;
    private static Map<String, CenKeyModel[][]> keyboards = new HashMap<String, CenKeyModel[][]>();

    private static ConnectionCallback mConnectionCallback = null;

    public static Map<String, CenKeyModel[][]> getKeyboardMap() { return keyboards; }
    public static void setRootFilePath(String path) { rootPath = path; }
    /**
     * Must be called before post, onKey or any dialog helper, because they all dereference
     * mTEThread. The handler exists only once the new thread's run() has begun.
     */
    public static void start() {
        mTEThread = new TEThread();
        mTEThread.start();
    }

    /**
     * Runs on the engine thread from TEThread.run(). If setEnvironment throws, the timer and main
     * are skipped and the exception reaches run().
     */
    public static void init() throws CenCustomException {
        setEnvironment();
        blinkTimer.scheduleWithInterval(430, 430, new Runnable() {
            @Override
            public void run() {
                blinkTimerFired();
            }
        });
        main();
    }

    /**
     * Queues work on the engine thread, so native calls made inside the runnable run in order with
     * all other engine events.
     */
    public static void post(Runnable runnable) { mTEThread.getEventHandler().post(runnable); }

    public static void unhalt() {
        mTEThread.unhalt();
    }
    private static FragmentActivity mDialogContext;

    public static void setDialogContext(FragmentActivity context) {
        mDialogContext = context;
    }
    public native static void setEnvironment() throws CenCustomException;


    public native static void onResize(int w, int h, boolean full, Bitmap bmp);
    public native static boolean updateBackingStore();

    public native static void onKeyPress(int ch);
    public native static void onMousePress(int x, int y, int type);
    public native static void haveCommData(int port);
    public native static void updateTimerFired();
    public native static int loadKeyboard(String file, int width, int height);

    /**
     * Moves the key onto the engine thread rather than calling the native onKeyPress from the UI
     * thread.
     */
    public static void onKey(final int unicodeChar) {
        post(new Runnable() {
            @Override
            public void run() {
                onKeyPress(unicodeChar);
            }
        });
    }
    /**
     * Builds a one-button error dialog on the main looper, then blocks the engine thread until
     * Confirm or Back is pressed. If no dialog context is set, no dialog opens and the thread
     * stays halted until unhalt is called elsewhere.
     */
    private static void showFatalError(final String errorMessage, final int errorCode) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                EnumSet<PromptDialog.Flags> flags = EnumSet.of(
                        PromptDialog.Flags.DIALOG_SHOW_TITLE,
                        PromptDialog.Flags.DIALOG_SHOW_MESSAGE,
                        PromptDialog.Flags.DIALOG_SHOW_POSITIVE_BUTTON);
                PromptDialog p = new PromptDialog();
                p.setFlags(flags);
                p.setTitle(String.format("Error [%d]", errorCode));
                p.setMessage(errorMessage);
                p.setPromptPositiveButtonText("Confirm");
                p.setEventHandler(new PromptDialog.EventHandler() {
                    @Override
                    public void onUserAction(PromptDialog.PromptDialogResult result) {
                        if (result.getButtonPressed() == PromptDialog.DialogButton.YES) {
                            mTEThread.unhalt();
                        }
                    }

                    @Override
                    public void onBackButton(PromptDialog dialog) {
                        dialog.dismiss();
                        mTEThread.unhalt();
                    }
                });

                if (mDialogContext != null) {
                    p.open(mDialogContext);
                }
            }
        });
        // halt sleeps the calling thread, but unhalt interrupts the engine thread. The wait
        // therefore ends only when this method runs on the engine thread itself.
        mTEThread.halt();
    }
    /**
     * Bit values OR-ed into the numeric prefix of the reply from getEntry.
     */
    private final static class GetEntryDialogFlags {
        public static final int OK = 1;
        public static final int TOGGLE_ON = 2;
    }
    /**
     * Written by the dialog handler on the main thread and read by the halted caller after it
     * wakes.
     */
    private static int showYesNoResponse = 0;
    private static int showYesNo(final String title, final String message) {
        Handler handler = new Handler(Looper.getMainLooper());
        // Reset first, so Back, a missing dialog context, or any answer other than YES all return
        // 0.
        showYesNoResponse = 0;
        handler.post(new Runnable() {
            @Override
            public void run() {
                EnumSet<PromptDialog.Flags> flags = EnumSet.of(
                        PromptDialog.Flags.DIALOG_SHOW_TITLE,
                        PromptDialog.Flags.DIALOG_SHOW_MESSAGE,
                        PromptDialog.Flags.DIALOG_SHOW_POSITIVE_BUTTON,
                        PromptDialog.Flags.DIALOG_SHOW_NEGATIVE_BUTTON);
                PromptDialog p = new PromptDialog();
                p.setFlags(flags);
                p.setTitle(title);
                p.setMessage(message);
                p.setEventHandler(new PromptDialog.EventHandler() {
                    @Override
                    public void onUserAction(PromptDialog.PromptDialogResult result) {
                        if (result.getButtonPressed() == PromptDialog.DialogButton.YES) {
                            showYesNoResponse = 1;
                        } else {
                            showYesNoResponse = 0;
                        }
                        mTEThread.unhalt();
                    }

                    @Override
                    public void onBackButton(PromptDialog dialog) {
                        dialog.dismiss();
                        mTEThread.unhalt();
                    }
                });

                if (mDialogContext != null) {
                    p.open(mDialogContext);
                }
            }
        });
        mTEThread.halt();
        return showYesNoResponse;
    }
    private static String getEntryResponse = null;
    /**
     * Same post-then-halt pattern as showYesNo, with an input box and an optional switch.
     */
    private static String getEntry(final String title, final String message,
                                   final String saveMessage, final boolean isPassword) {
        Handler handler = new Handler(Looper.getMainLooper());
        // Stays null if the dialog is closed with Back, so callers can tell Back apart from a
        // button press.
        getEntryResponse = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                EnumSet<PromptDialog.Flags> flags = EnumSet.of(
                        PromptDialog.Flags.DIALOG_SHOW_TITLE,
                        PromptDialog.Flags.DIALOG_SHOW_MESSAGE,
                        PromptDialog.Flags.DIALOG_SHOW_INPUT_BOX,
                        PromptDialog.Flags.DIALOG_SHOW_POSITIVE_BUTTON,
                        PromptDialog.Flags.DIALOG_SHOW_NEGATIVE_BUTTON);
                PromptDialog p = new PromptDialog();
                // The switch appears only for a non-empty saveMessage. A null saveMessage throws
                // here, on the main thread.
                if (!saveMessage.equals("")) {
                    flags.add(PromptDialog.Flags.DIALOG_SHOW_SWITCH);
                }
                p.setFlags(flags);
                p.setTitle(title);
                p.setMessage(message);
                p.setPromptSwitchLabel(saveMessage);
                p.setPromptInputIsPassword(isPassword);
                p.setEventHandler(new PromptDialog.EventHandler() {
                    @Override
                    public void onUserAction(PromptDialog.PromptDialogResult result) {
                        String message = result.getInputText();
                        int flags = 0;
                        if (result.getButtonPressed() == PromptDialog.DialogButton.YES) {
                            flags |= GetEntryDialogFlags.OK;
                        }

                        if (result.getSwitchStatus()) {
                            flags |= GetEntryDialogFlags.TOGGLE_ON;
                        }
                        // Reply is "flags:text". For example, OK with the switch on and input
                        // "abc" gives "3:abc", and the other button with the switch off gives
                        // "0:abc".
                        getEntryResponse = String.format(
                                Locale.US, "%d:%s", flags, message);
                        mTEThread.unhalt();
                    }

                    @Override
                    public void onBackButton(PromptDialog dialog) {
                        dialog.dismiss();
                        mTEThread.unhalt();
                    }
                });

                if (mDialogContext != null) {
                    p.open(mDialogContext);
                }
            }
        });
        mTEThread.halt();

        return getEntryResponse;
    }

    /**
     * The view is always recorded, even when null, which also stops setRepaint from scheduling
     * draws. A new bitmap and the native resize happen only on a real size change with a view
     * present, so a repeated size of the same 800x600 does nothing.
     */
    public static void onResize(CenTEView view,
                                int w, int h, boolean full) {

        teView = view;
        if ((w != currentWidth || h != currentHeight) && teView != null) {
            backingStore = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            currentWidth = w;
            currentHeight = h;
            onResize(w, h, full, backingStore);
        }
    }

    /**
     * Calls the native onKeyPress directly for each character, so it must run on the engine
     * thread, as it does when reached through onBarcodeData.
     */
    public static void _onBarcodeData(String barcodeData) {
        TEDebug.trace(TEDebug.Masks.kTraceFailure, "_onBarcodeData: %s\n", barcodeData);
        for (int i = 0; i < barcodeData.length(); i++) {
            onKeyPress(barcodeData.charAt(i));
        }
    }

    public static void onBarcodeData(final String barcodeData) {
        mTEThread.getEventHandler().post(new Runnable() {
            @Override
            public void run() {
                _onBarcodeData(barcodeData);
            }
        });
    }

    public static void setCursorInfo(int x, int y, int w, int h) {
        cursorWidth = w;
        cursorHeight = h;
        cursorX = x;
        cursorY = y;
    }

    /**
     * The rectangle is ignored: every request redraws through updateBackingStore. It returns true
     * only when a draw was newly queued, and false when one is already pending or no view is set.
     */
    public static boolean setRepaint(int x, int y, int width, int height) {
        boolean status = true;
        if (!waitingToDraw && teView != null) {
            waitingToDraw = true;
            mTEThread.getEventHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The native update reports whether the cursor should be drawn. The flag is
                    // cleared only after the draw, so later requests can queue a new one.
                    boolean drawCursor = updateBackingStore();
                    if (teView != null) {
                        teView.doDraw(drawCursor);
                    }
                    waitingToDraw = false;
                }
            });
        } else {
            status = false;
        }
        return status;
    }



    /**
     * An fd of 0 means disconnected. A reader loop stops once readSocket no longer holds its own
     * fd (0, or the socket of a newer connection), and the callback reports onDisconnect.
     */
    public static void useReadSocket(int fd) {
        // Each non-zero fd starts a fresh reader thread. An older reader exits after its current
        // waitOnSocket returns, because readSocket no longer equals its own fd.
        TEDebug.trace(TEDebug.Masks.kTraceFailure, "useReadSocket called with socket %d\n", fd);
        readSocket = fd;
        if (readSocket != 0) {
            readThread = new Thread() {
                @Override
                public void run() {
                    while (readSocket == fd) {
                        waitOnSocket(readSocket);
                        // Rechecked after the wait, since a disconnect or new socket may have
                        // replaced fd while the thread was blocked.
                        if (readSocket == fd && !dataInQueue) {
                            dataInQueue = true;
                            mTEThread.getEventHandler().post(new Runnable() {
                               @Override
                               public void run() {
                                   // Cleared before processing, so data that arrives while
                                   // haveCommData runs queues another call.
                                   dataInQueue = false;
                                   // Passes the current readSocket, which may differ from fd if
                                   // the socket changed after this was queued.
                                   haveCommData(readSocket);
                               }
                            });
                        }
                    }
                }
            };
            readThread.start();
        }

        // The callback runs on the calling thread and reports onConnect for a non-zero fd,
        // onDisconnect for 0.
        if (mConnectionCallback != null) {
            if (readSocket != 0) {
                mConnectionCallback.onConnect();
            } else {
                mConnectionCallback.onDisconnect();
            }
        }
    }

    /**
     * Stops any running update timer before creating a new one, so at most one timer from this
     * method drives updateTimerFired.
     */
    public static void startUpdateTimer() {
        if (updateTimer != null) {
            updateTimer.stop();
        }

        updateTimer = new CenTimer();
        updateTimer.scheduleWithInterval(10, 10, new Runnable() {
            @Override
            public void run() {
                _updateTimerCallback();
            }
        });
    }

    /**
     * Safe to call repeatedly: a second call finds null and does nothing.
     */
    public static void stopUpdateTimer() {
        if (updateTimer != null) {
            updateTimer.stop();
            updateTimer = null;
        }
    }

    public static void _updateTimerCallback() {
        updateTimerFired();
    }

    public static void setConnectionCallback(TEApplication.ConnectionCallback callback) {
        mConnectionCallback = callback;
    }

    public static String getBannerLine() {
        return "TinyTERM for Android " + "1.0.0" + " Demo " +
                "expires " + CenApplication.getDemoExpirationDateString();
    }

    /**
     * Each path getter returns rootPath joined with a fixed subdirectory. Before setRootFilePath
     * is called, it logs a failure trace and returns null.
     */
    public static String getCertsFilePath() {
        String result = null;
        if (rootPath == null) {
            TEDebug.trace(TEDebug.Masks.kTraceFailure, "Cannot get cacerts path without root path set.\n");
        } else {
            result = new File(rootPath, "certs").getPath();
        }
        return result;
    }

    public static String getCodepagesFilePath() {
        String result = null;
        if (rootPath == null) {
            TEDebug.trace(TEDebug.Masks.kTraceFailure, "Cannot get codepages path without root path set.\n");
        } else {
            result = new File(rootPath, "codepages").getPath();
        }
        return result;
    }

    public static String getFontsFilePath() {
        String result = null;
        if (rootPath == null) {
            TEDebug.trace(TEDebug.Masks.kTraceFailure, "Cannot get fonts file path without root path set.\n");
        } else {
            result = new File(rootPath, "fonts").getPath();
        }
        return result;
    }

    public static String getSSHFilePath() {
        String result = null;
        if (rootPath == null) {
            TEDebug.trace(TEDebug.Masks.kTraceFailure, "Cannot get SSH file path without root path set.\n");
        } else {
            result = new File(rootPath, "keyfiles").getPath();
        }
        return result;
    }

    public static String getKeyboardFilePath() {
        String result = null;
        if (rootPath == null) {
            TEDebug.trace(TEDebug.Masks.kTraceFailure, "Cannot get keyboard file path without root path set.\n");
        } else {
            result = new File(rootPath, "keyboards").getPath();
        }
        return result;
    }
}
