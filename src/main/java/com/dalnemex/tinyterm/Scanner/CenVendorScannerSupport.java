package com.dalnemex.tinyterm.Scanner;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import com.dalnemex.tinyterm.CenCustomException;
import com.dalnemex.tinyterm.CenINI;
import com.dalnemex.tinyterm.te.TEDebug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Vendor scanner support
 */
public class CenVendorScannerSupport
{

    private static HashMap<String, HashMap<String, String>> vendorSymbologies = null;

    /**
     * Detects the type of scanner of the device
     * <p>
     * Detects the type of scanner associated with the device through the model.
     * This model is based on the information returned by the model of the
     * Device.
     * </p>
     * 
     * @return The type of scanner detected, if non was found, the type will be
     *         unknown.
     */
    public static CenScannerType DetectScannerType()
    {
        String manufacturer = Build.MANUFACTURER;
        String model        = Build.MODEL;

        CenScannerType scannerType = CenScannerType.Unknown;

        // Motorola
        if (manufacturer.equals("Motorola Solutions"))
        {
            if (model.contains("MC40") || model.contains("ET1") || model.contains("TC55"))
                scannerType = CenScannerType.Motorola;
        } 
        // Honeywell
        else if (manufacturer.equals("Foxconn"))
        {
            if (model.equals("Dolphin 70e Black"))
                scannerType = CenScannerType.Honeywell;
        }

        return scannerType;
    }

    /**
     * Copies the Data Wedge configuration file to the Data Wedge auto-import directory.
     * <p>
     * On Motorola devices, copies the database file from the application assets
     * to the Data Wedge auto-import directory, unless one is already there.
     * </p>
     * 
     * @param context
     *            The context to associate with the scanner.
     */
    public static void exportDataWedgeConfiguration(Context context)
    {
        if (DetectScannerType() == CenScannerType.Motorola) 
        {
            AssetManager assetManager = context.getResources().getAssets();
            try (InputStream fis = assetManager.open("datawedge/datawedge.db")) {

                File fileEnterprise = new File(
                        "/enterprise/device/settings/datawedge/autoimport");
                File fileDatawedgeDB = new File(fileEnterprise, "datawedge.db");

                //If no database exists, create one
                if (fileDatawedgeDB.exists() == false) {

                    fileDatawedgeDB.createNewFile();
                    try (FileOutputStream fos = new FileOutputStream(fileDatawedgeDB)) {
                        byte[] buffer = new byte[1024];
                        int size = 0;
                        while((size = fis.read(buffer)) > 0)
                        {
                            fos.write(buffer, 0, size);
                        }
                    }

                    fileDatawedgeDB.setReadable(true, false);
                    fileDatawedgeDB.setWritable(true, false);
                    fileDatawedgeDB.setExecutable(false, false);
                }


            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

        }

    }

    /**
     * Loads the vendor symbology identifiers from the ini file.
     * <p>
     * This will load the symbology identifiers from the ini file in
     * the <em>vendor</em> directory of the applications internal storage.
     * </p>
     * <p>
     * If this method is not called, or the ini file does not exist, the symbology identifiers
     * will not be reported correctly.
     * </p>
     * 
     * @param context The context to associate with the scanner.
     */
    public static void loadVendorSymbologyIdentifiers(Context context)
    {
        if (vendorSymbologies == null) 
        {
            // Determine the file to read
            File vendorFolder = new File(context.getFilesDir(), "vendor");
            File vendor_symbologies_ini = new File(vendorFolder, "vendor_symbologies.ini");

            CenINI vendor_symbologies = new CenINI();
            try {

                vendor_symbologies.load(vendor_symbologies_ini);

                vendorSymbologies = vendor_symbologies.getDictionary();

            } catch (CenCustomException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Retrieves a symbology identifier for the current scanner.
     * <p>
     * This returns a symbology identifier for the specific scanner as indicated
     * by the vendor identifier. The identifier returned from the vendor is then passed 
     * to this method to retrieve the applications identifier of the scan.
     * </p>
     * <p>
     * It is important to note that the {@link #loadVendorSymbologyIdentifiers(Context) loadVendorSymbologyIdentifiers(Context)}
     * method should be called to load the vendor symbology identifiers before this method is called. 
     * If this method is not called, this method will not be able to access the vendor symbologies.
     * </p>
     * 
     * @param identifier The vendors symbology identifier to retrieve the application 
     * identifier.
     * 
     * @return The identifier for the application.
     */
    public static String getCenturySymbologyIdentifier(String identifier)
    {
        String symbologyIdentifier = null;

        if (vendorSymbologies == null) {
            TEDebug.trace(TEDebug.Masks.kTraceFailure, "Vendor symbologies are not loaded.");
        }
        else 
        {
            String manufacturer = Build.MANUFACTURER;
            manufacturer = getManufacturerIdentifier(manufacturer);

            HashMap<String, String> vSymbols = vendorSymbologies.get(manufacturer);

            if (vSymbols != null) { symbologyIdentifier = vSymbols.get(identifier); }
        }
        return symbologyIdentifier;
    }

    private static String getManufacturerIdentifier(String manufacturer)
    {
        String manufacturerIdentifier = manufacturer;

        if (manufacturer.equals("Motorola Solutions")) {
            manufacturerIdentifier = "Motorola";
        }

        return manufacturerIdentifier;
    }



}
