/*
 * Lets the user choose which import settings are written into a configuration export, as a
 * checklist of every CenImportSettings.Property except SILIENT. The check states live in the model
 * list and survive activity recreation through the saved instance state, keyed by each property's
 * identifier. beginExport writes import.settings and Preferences.ttsettings into the export folder
 * under the app's files directory. It then starts the intent from CenExportManager for a result,
 * and a cancelled result closes this screen.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnemex.tinyterm.CenCustomException;
import com.dalnemex.tinyterm.CenExportManager;
import com.dalnemex.tinyterm.CenImportSettings;
import com.dalnemex.tinyterm.CenImportSettings.Property;
import com.dalnemex.tinyterm.CenPlistDictionary;
import com.dalnemex.tinyterm.CenPlistXml;
import com.dalnemex.tinyterm.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ConfigurationExport extends CenFragmentActivity {
	
	/**
	 * One checklist row; checked starts false until restored or toggled.
	 */
	private static class ImportSettings_ListModel {
		Property property;
		String displayName;
		boolean checked;
	}
	/**
	 * Rows follow the order of Property.values(), skipping hidden properties; list positions index
	 * this list.
	 */
	private ArrayList<ImportSettings_ListModel> model = new ArrayList<ImportSettings_ListModel>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configuration_export);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

		initializeImportSettingsModel(savedInstanceState);
		initializeImportSettingsList();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a cancelled result finishes the activity; any other result leaves the checklist
		// open.
		if (resultCode == RESULT_CANCELED) {
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
		// Each row's state is stored under its property identifier, which
		// initializeImportSettingsModel reads back.
		for (int i=0; i<model.size(); i++) {
			ImportSettings_ListModel m = model.get(i);
			String ident = CenImportSettings.getPropertyIdentifier(m.property);
			outBundle.putBoolean(ident, m.checked);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.configuration_export, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	
	private void initializeImportSettingsModel(Bundle savedInstanceState) {
		Property[] properties = Property.values();
		for (int i=0; i<properties.length; i++) {
			if (!propertyIsHidden(properties[i])) {
				ImportSettings_ListModel m = new ImportSettings_ListModel();
				m.property = properties[i];
				m.displayName = CenImportSettings.getPropertyLabel(properties[i]);
				// On first creation the bundle is null and every row starts unchecked; a missing
				// key also reads as false.
				if (savedInstanceState != null) {
					String ident = CenImportSettings.getPropertyIdentifier(m.property);
					m.checked = savedInstanceState.getBoolean(ident);
				}
				
				model.add(m);
			}
		}
	}
	
	/**
	 * Hidden properties get no row, so writeImportSettingsFile never sets them.
	 */
	private boolean propertyIsHidden(Property p) {
		return p == Property.SILIENT;
	}

	private void initializeImportSettingsList() {
		ListView listView = (ListView)findViewById(R.id.list_import_options);
		listView.setAdapter(new ArrayAdapter<ImportSettings_ListModel>(this, R.layout.checkbox_list_item, model) {
			@Override
			public View getView(final int position, View view, ViewGroup parent) {
				if (view == null) {
					view = LayoutInflater.from(ConfigurationExport.this).inflate(R.layout.checkbox_list_item, parent, false);
				}
				// A recycled row is bound again to this position; its old listener goes first, so
				// setting the box does not write to the row it showed before.
				TextView label = (TextView)view.findViewById(R.id.check_item_desc);
				CheckBox box = (CheckBox)view.findViewById(R.id.check_item_box);
				
				ImportSettings_ListModel m = model.get(position);
				
				label.setText(m.displayName);
				box.setOnCheckedChangeListener(null);
				box.setChecked(m.checked);
				
				// A tap anywhere on the row toggles the box, which fires the checked listener
				// below and updates the model.
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						CheckBox box = (CheckBox)v.findViewById(R.id.check_item_box);
						if (box != null) {
							box.toggle();
						}
					}
				});
				
				box.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Uses the position captured when the row was bound, so the change lands
						// on the row currently shown.
						ImportSettings_ListModel m = model.get(position);
						m.checked = isChecked;
					}
				});
				return view;
			}
		});
	}
	
	/**
	 * import.settings is written first because only that step creates the export folder, which the
	 * preferences file needs. An exception in any step skips the later ones: a CenCustomException
	 * shows its own message, and an IOException shows the generic export failure text.
	 */
	public void beginExport(View view) {
		try {
			writeImportSettingsFile();
			writeGlobalPreferencesFile();
			createExport();
		} catch (CenCustomException e) {
			e.printStackTrace();
			
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			e.printStackTrace();
			
			Toast.makeText(this, getResources().getString(R.string.export_failure), Toast.LENGTH_LONG).show();
		}
	}
	
	private void writeGlobalPreferencesFile() throws CenCustomException, IOException {
		// The preference is kept as a string, so it is parsed to an int, with "0" when unset.
		int rotationLock = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("com.dalnemex.rotationLock", "0"));
		CenPlistXml plist = new CenPlistXml();
		CenPlistDictionary pdict = new CenPlistDictionary();

		File exportDir = new File(getFilesDir(), "export");
		File path = new File(exportDir, "Preferences.ttsettings");
		pdict.putInteger("com.dalnemex.rotationLock", rotationLock);
		plist.setDictionary(pdict);
		plist.save(path);

	}
	
	private void writeImportSettingsFile() throws CenCustomException, IOException {
		CenImportSettings settings = new CenImportSettings();
		File outputFolder = new File(this.getFilesDir(), "export");
		// The mkdir result is ignored, so an existing folder is simply reused.
		outputFolder.mkdir();
		
		File outputPath = new File(outputFolder, "import.settings");
		// createNewFile does nothing when the file already exists; save then writes the current
		// values.
		outputPath.createNewFile();
		
		for (int i=0; i<model.size(); i++) {
			ImportSettings_ListModel m = model.get(i);
			settings.setPropertyValue(m.property, m.checked);
		}
		
		settings.save(outputPath);
	}
	
	private void createExport() throws CenCustomException {
		Intent intent = CenExportManager.prepareConfigurationExport(this);
		// A null intent means the export could not be prepared, and an external storage error is
		// shown instead.
		if (intent != null) {
			startActivityForResult(intent, 0);
		}
		else {
			//Error.
			String error = getResources().getString(R.string.external_storage_error);
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
	}

}
