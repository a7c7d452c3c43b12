/*
 * Loads the native library "cen" when the class is first initialized. On process start it sets up
 * trace output, copies the bundled asset folders into internal storage, runs the vendor scanner
 * setup and then starts the terminal engine with the files directory as its root. The demo helpers
 * compare the current time with a fixed expiry date, and once that date has passed they show a
 * dialog naming it.
 */
package com.dalnemex.tinyterm;

import android.app.Application;
import android.support.v4.app.FragmentActivity;

import com.dalnemex.tinyterm.Layout.Fragments.MessageDialogFragment;
import com.dalnemex.tinyterm.Scanner.CenVendorScannerSupport;
import com.dalnemex.tinyterm.te.TEApplication;
import com.dalnemex.tinyterm.te.TEDebug;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class CenApplication extends Application {
	
	/**
	 * The static block runs when the class is initialized, so the library is loaded before
	 * onCreate runs.
	 */
	static
    {
        System.loadLibrary("cen");
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Tracing is configured before the other steps, so any trace they print goes to debug.txt
		// as well as to logcat.
		setupTeTrace();
		copyAssetsToLocalDirectory();
		CenVendorScannerSupport.exportDataWedgeConfiguration(this);
		CenVendorScannerSupport.loadVendorSymbologyIdentifiers(this);
		
		// The root path is set before start, after the asset folders under the files directory
		// have been filled.
		TEApplication.setRootFilePath(getFilesDir().getPath());
		TEApplication.start();
	}

	private void setupTeTrace() {
		TEDebug.setRoute(TEDebug.Routes.kFile | TEDebug.Routes.kLogcat);
		TEDebug.setMask(TEDebug.Masks.kTracePrint);
		TEDebug.setShowTraceTime(true);
		String outputFile = CenFileManager.getPathFromFilesFolder(this, "debug.txt").getPath();
		TEDebug.setOutputFile(outputFile);
	}

	private void copyAssetsToLocalDirectory() {
		CenAssetManager myAssetManager = new CenAssetManager(this);
		// Assets are copied only when the stored version is missing or lower than this value, so
		// raising it makes every install copy again. The flag on each folder decides whether an
		// existing folder is overwritten: tpxconfigs is filled only when it is absent, so saved
		// connections survive.
		myAssetManager.SetVersion(10006);
		myAssetManager.AddAssetFolder("tpxconfigs", false);
		myAssetManager.AddAssetFolder("js", true);
		myAssetManager.AddAssetFolder("fonts", true);
		myAssetManager.AddAssetFolder("codepages", true);
		myAssetManager.AddAssetFolder("certs", true);
		myAssetManager.AddAssetFolder("keyboards", true);
		myAssetManager.AddAssetFolder("vendor", true);
		myAssetManager.AddAssetFolder("keyfiles", true);
		myAssetManager.copyAssetsToInternalStorage();
	}
	
	public static boolean demoExpired(FragmentActivity context) {
		// Both calendars use the device's default time zone, so expiry takes effect at local
		// midnight at the start of the expiry day.
		Calendar cal = new GregorianCalendar(TimeZone.getDefault());
		boolean expired = cal.after(getDemoExpirationDate());
		
		if (expired) {
			String message = String.format(Locale.US, context.getResources().getString(R.string.product_expired), getDemoExpirationDateString());
			MessageDialogFragment.openDialog(context, message);
		}
		
		return expired;
	}

	public static Calendar getDemoExpirationDate() {
		Calendar cal = new GregorianCalendar(TimeZone.getDefault());
		// Only year through seconds are set; the milliseconds keep their value from the moment the
		// calendar was created.
		cal.set(2014, Calendar.JUNE, 30, 0, 0, 0);
		return cal;
	}
	
	public static String getDemoExpirationDateString() {
		// The date uses the default locale's style, while the message around it is formatted with
		// Locale.US.
		return DateFormat.getDateInstance().format(getDemoExpirationDate().getTime());
	}
}
