package com.dalnemex.tinyterm.Scanner;

/**
 * Interface for the scanner to be implemented by vendor classes.
 * <p>
 * The ScannerManager provides an interface for the Vendor specific
 * implementations of the scanner to work in the Scanner package.
 * </p>
 */
public interface CenScannerManager {

    /** 
     * Class to hold the results of the scan.
     */
    class CenDecodeResult
    {
        /** Symbology Code Id, or /0 if unknown */
        public byte codeId;

        /** Symbology AIM Id, or /0 if no AIM Id */
        public byte aimId;

        /** Length of the decoded data */
        public int length;

        /** The data decoded from the scanner */
        public String decodeData;
        
        /** The identifier for the symbology */
        public String ident;
    }
    
    /** 
     * Interface class for the event for Vendor Scan Manager.
     */
    interface EventHandler
    {
        /**
         * Notification of a successful decode.
         * 
         * @param decodeData  The decode results.
         */
        void decodeSuccess(CenDecodeResult decodeData);
        
        /**
         * Notification of a failed decode.
         */
        void decodeFailure();
    }

    /**
     * Event subscription method.
     * <p>
     * Sets the event handler for the Vendor Scan Manager, to start
     * receiving events from the scanner from the ScannerManager.
     * </p>
     * 
     * @param eventHandler - The class that implements the {@code EventHandler} interface.
     */
    void setEventHandler(EventHandler eventHandler);
    
    /**
     * Start the Vendor Scanner Manager.
     * <p>
     * Starts the vendor scanner manager, mostly used as a log to communicate that
     * the scanner is going to be used.
     * </p>
     */
    void startScanner();
    
    /**
     * Stop the Vendor Scanner Manager.
     * <p>
     * Use to indicate that the scanner is no-longer in use, or needed.
     * </p>
     */
    void stopScanner();
    
    /** 
     * Performs a scan with the Vendor Scanner Manager.
     * <p>
     * Use this method to actually initiate a scan using the Vendor Hardware.
     * Note: This may be decoupled from the vendor keycodes if there is a specific
     * method available.
     * </p>
     */
    void performScan();
    
    /**
     * Cancel the scan of the Vendor Scanner Manager.
     * <p>
     * Use this method to cancel the currently active scanner.
     * Note: This may be decoupled from the vendor keycodes if there is a specific
     * method available.
     * </p>
     */
    void cancelScan();
    
    
}
