/*
 * Builds a share chooser that sends a zip of the saved configurations, the contents of any export
 * folder and the debug trace file. The archive is written before the intent is made, and a failure
 * to write it becomes a CenCustomException. When external storage is not mounted, null is returned
 * and nothing is written.
 */
package com.dalnemex.tinyterm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public class CenExportManager {

	public static Intent prepareConfigurationExport(Context context) throws CenCustomException {
		Intent intent = null;
		
		if (CenFileManager.isExternalStorageWritable()) {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			Uri exportUri = getResourceForConfiguration(context);
			sendIntent.setType("application/zip");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "TinyTERM TPX Configuration Export from Android.");
			sendIntent.putExtra(Intent.EXTRA_STREAM, exportUri);
			intent = Intent.createChooser(sendIntent, context.getString(R.string.pick_export));
		}

		return intent;
	}
	
	private static Uri getResourceForConfiguration(Context context) throws CenCustomException {
		try {
			CenFileCollection fc = getConfigurationFileCollection(context);
			return fc.getUriForZip("TinyTERMConfig", "ttconfig");
		} catch (IOException e) {
			throw new CenCustomException("Failed to archive files for configuration export.");
		}
	}

	private static CenFileCollection getConfigurationFileCollection(Context context) throws IOException {
		CenFileCollection fc = new CenFileCollection(context);
		File exportDir = new File(context.getFilesDir(), "export");
		File configDir = new File(context.getFilesDir(), "tpxconfigs");
		File debug = CenFileManager.getPathFromFilesFolder(context, "debug.txt");
		
		// Files are added with an empty alias and without recursion, so each one lands at the
		// archive root under its own name and subfolders are skipped.
		fc.addPath(configDir, "", false);
		
		if (exportDir.exists())
			fc.addPath(exportDir, "", false);
		
		if (debug.exists())
			fc.addFile(debug.getPath(), "");
		
		return fc;
	}
	
}
