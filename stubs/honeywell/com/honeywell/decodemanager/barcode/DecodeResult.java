/*
 * Stand-in for the Honeywell DecodeManager SDK (device code): one decoded barcode.
 */
package com.honeywell.decodemanager.barcode;

public class DecodeResult {
    public byte codeId;
    public byte aimId;
    public int length;
    public String barcodeData;
}
