/*
 * Imports a TinyTerm configuration with no layout of its own and then hands control straight to
 * ConfigurationList. The source is the launching intent when CenImportManager accepts it;
 * otherwise it is the first ".ttconfig" file found in a "Century" folder on writable external
 * storage. The outcome travels to the list as intent extras.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.dalnemex.tinyterm.CenCustomException;
import com.dalnemex.tinyterm.CenFileManager;
import com.dalnemex.tinyterm.CenImportManager;
import com.dalnemex.tinyterm.R;

import java.io.File;

public class ConfigurationImport extends Activity {
	public final static String kReloadConfigurationList = "ReloadConfigurationList";
	public final static String kImportSuccess = "ConfigurationImportSuccess";
	public final static String kImportResultMessage = "ImportResultMessage";
	
	/**
	 * Only when this is set are the reload flag, the success value and the message added to the
	 * list intent.
	 */
	private boolean importAttempt = false;
	private boolean importSuccess = false;
	private String resultMessage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			if (CenImportManager.shouldTTConfigImport( getIntent() )) {
				importAttempt = true;
				importSuccess = CenImportManager.handleTTConfigImport(this, getIntent());
				resultMessage = getMessageForResult(importSuccess);
			}
			else if (CenFileManager.isExternalStorageWritable()) {
				File externDir = Environment.getExternalStorageDirectory();
					File[] files = CenFileManager.findFilesByExtension(new File(externDir, "Century"), "ttconfig");
					// A null result means no file list was returned; only the first match is
					// imported.
					if (files != null) {
						importAttempt = true;
						importSuccess = CenImportManager.handleTTConfigImport(this, files[0]);
						resultMessage = getMessageForResult(importSuccess);
					}
			}
		}
		catch (CenCustomException e) {
			// The message reaches the list only if importAttempt was set before the exception.
			resultMessage = e.getMessage();
		}
		
		startConfigurationListActivity();
	}
	
	private String getMessageForResult(boolean success) {
		return ( success ? getResources().getString(R.string.import_configuration_success) 
				: getResources().getString(R.string.import_configuration_failure) );
		
	}
	
	private void startConfigurationListActivity() {
		Intent intent = new Intent(this, ConfigurationList.class);
		if (importAttempt) {
			intent.putExtra(kReloadConfigurationList, true);
			intent.putExtra(kImportSuccess, importSuccess);
			intent.putExtra(kImportResultMessage, resultMessage);
		}
		// CLEAR_TOP reuses a ConfigurationList already in the task and removes activities above
		// it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

}
