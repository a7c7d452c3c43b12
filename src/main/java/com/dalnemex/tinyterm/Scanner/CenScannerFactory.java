package com.dalnemex.tinyterm.Scanner;

import android.content.Context;

/**
 * Class to create the scanner
 */
public class CenScannerFactory
{

    /**
     * Creates the scanner manager class.
     * <p>
     * Determines the type of scanner based on the model of the device.
     * </p>
     * 
     * @param context
     *            The context to associate with the scanner.
     * @return The ScannerManager class so the scanner can be controlled.
     * @see #CreateScannerManager(Context, CenScannerType)
     */
    public static CenScannerManager CreateScannerManager(Context context)
    {
        CenScannerType scannerType = CenVendorScannerSupport.DetectScannerType();
        return CreateScannerManager(context, scannerType);
    }

    /**
     * Creates the scanner manager class.
     * <p>
     * This is useful for Testing when a specific type of scanner is used rather
     * then auto-detection.
     * </p>
     * 
     * @param context
     *            The context to associate with the scanner.
     * @param scannerType
     *            The type of scanner to use.
     * @return The ScannerManager class so the scanner can be controlled.
     * @see CenVendorScannerSupport#DetectScannerType()
     */
    public static CenScannerManager CreateScannerManager(Context context, CenScannerType scannerType)
    {
        CenScannerManager manager = null;

        if (scannerType == CenScannerType.Honeywell)
        {
            manager = new HoneywellScannerManager(context);
        }
        else if (scannerType == CenScannerType.Motorola)
        {
            manager = new MotorolaScannerManager(context);
        }

        return manager;
    }

}
