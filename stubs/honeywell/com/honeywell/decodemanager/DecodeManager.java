/*
 * Stand-in for the Honeywell DecodeManager SDK, which is device code that can't be had here.
 * Only the members the app calls. presentBarcode stands for holding a barcode in front of the
 * scanner: doDecode reads it, and without one the decode fails once its timeout passes.
 */
package com.honeywell.decodemanager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.honeywell.decodemanager.barcode.DecodeResult;

import java.io.IOException;

public class DecodeManager {
    public static final int MESSAGE_DECODE_COMPLETE = 4096;
    public static final int MESSAGE_DECODE_FAILED = 4097;
    public static final int MESSAGE_DECODER_READY = 4098;

    private static String barcodeInFront = null;

    private Handler handler;

    /** Holds a barcode in front of the scanner, or takes it away with null. */
    public static void presentBarcode(String data) {
        barcodeInFront = data;
    }

    public DecodeManager(Context context, Handler handler) {
        this.handler = handler;
        handler.sendEmptyMessage(MESSAGE_DECODER_READY);
    }

    public void setSymbologyDefaults(int symbologyId) throws RemoteException {
    }

    public void setSymbologyConfigs(SymbologyConfigs configs) throws RemoteException {
    }

    public void doDecode(int timeoutMs) throws RemoteException {
        if (barcodeInFront != null) {
            DecodeResult result = new DecodeResult();
            result.barcodeData = barcodeInFront;
            result.length = barcodeInFront.length();
            handler.sendMessage(Message.obtain(handler, MESSAGE_DECODE_COMPLETE, result));
        } else {
            handler.sendEmptyMessageDelayed(MESSAGE_DECODE_FAILED, timeoutMs);
        }
    }

    public void cancelDecode() throws RemoteException {
        handler.removeMessages(MESSAGE_DECODE_FAILED);
    }

    public void release() throws IOException {
        handler.removeMessages(MESSAGE_DECODE_COMPLETE);
        handler.removeMessages(MESSAGE_DECODE_FAILED);
    }
}
