/*
 * Lets the user name a new connection configuration and pick its kind. onCreate asks
 * CenConfigModel to create a new configuration and copies the active configuration's title into
 * the name field. Each create button writes the field's text and a type into the active
 * configuration, then opens a detail screen with kAddConfiguration set; the emulation buttons also
 * send a ConnectionTypes value under kConnectionType.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.dalnemex.tinyterm.CenConfigModel;
import com.dalnemex.tinyterm.CenTPXConfiguration;
import com.dalnemex.tinyterm.R;

public class ConfigurationType extends CenActivity {
	
	/**
	 * Values sent under kConnectionType to ConfigurationEmulationDetail.
	 */
	public static class ConnectionTypes
	{
		/**
		 * Read by ConfigurationEmulationDetail from kConnectionType to tell the two emulation
		 * kinds apart.
		 */
		public static final int UNIX = 0;
		public static final int IBM3270 = 1;
	};
	
	/**
	 * Tells the detail screen that it is adding a configuration.
	 */
	public static final String kAddConfiguration = "AddConfiguration";
	public static final String kConnectionType  = "ConnectionType";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configuration_type);
		
		setupActionBar();
		
		CenConfigModel.setContext(this);
		// Runs on every creation of this activity, including recreation, before the name field is
		// filled from the active configuration.
		CenConfigModel.CreateNewTPXConfiguration();
		populateFromConfiguration();
		giveFocusToDefaultField();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// The context is set in onCreate and cleared when paused, and it is not restored in
		// onResume.
		CenConfigModel.setContext(null);
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() 
	{
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.configuration_type, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consume = true;
		
		switch (item.getItemId()) {
		case android.R.id.home: 
			// Navigates to the parent declared for this activity rather than simply finishing it.
			NavUtils.navigateUpFromSameTask(this);
			break;

		default:
			consume = super.onOptionsItemSelected(item);
			break;
		}

		return consume;
	}
	
	private void giveFocusToDefaultField()
	{
		View view = findViewById(R.id.configuration_name_field);
		view.requestFocus();
	}
	
	public void createWebBrowserConfig(View view)
	{
		CenTPXConfiguration config = CenConfigModel.GetActiveTPXConfiguration();
		
		config.setConfigTitle(getConfigurationName());
		// CONFIGURE_IB is listed as BROWSER by ConfigurationList, which maps every type other than
		// CONFIGURE_TE that way.
		config.setConfigType(CenTPXConfiguration.ConfigType.CONFIGURE_IB);
		
		// Continue with the browser configuration details
		Intent intent = new Intent(this, ConfigurationBrowserDetail.class);
		
		intent.putExtra(kAddConfiguration, true);
		startActivity(intent);
	}
	
	public void createUNIXEmulationConfig(View view) 
	{
		// Unlike the IBM path, the UNIX path does not call configureAsEmulator; it only sets the
		// title and the emulation type.
		setConfigurationTitle();
		
		Intent intent = new Intent(this, ConfigurationEmulationDetail.class);
		
		intent.putExtra(kAddConfiguration, true);
		intent.putExtra(kConnectionType, ConnectionTypes.UNIX);
        startActivity(intent);
	}
	
	public void createIBMEmulationConfig(View view)
	{
		// configureAsEmulator runs before the title and type are written, so its effect comes
		// first and setConfigurationTitle's values are applied after it.
		CenConfigModel.GetActiveTPXConfiguration().configureAsEmulator(CenTPXConfiguration.kIBM3270EmulationType);

		setConfigurationTitle();
		
		Intent intent = new Intent(this, ConfigurationEmulationDetail.class);
		
		intent.putExtra(kAddConfiguration, true);
		intent.putExtra(kConnectionType, ConnectionTypes.IBM3270);
        startActivity(intent);
	}
	
	private void setConfigurationTitle()
	{
		CenTPXConfiguration config = CenConfigModel.GetActiveTPXConfiguration();
		
		// Shared by both emulation buttons: it stores the field's text and marks the configuration
		// as CONFIGURE_TE.
		config.setConfigTitle(getConfigurationName());
		config.setConfigType(CenTPXConfiguration.ConfigType.CONFIGURE_TE);
	}
	
	private void populateFromConfiguration()
	{
		CenTPXConfiguration config = CenConfigModel.GetActiveTPXConfiguration();
		setConfigurationName(config.getConfigTitle());
	}
	
	private void setConfigurationName(String text)
	{
		EditText field = (EditText) findViewById(R.id.configuration_name_field);
		field.setText(text);
	}
	
	private String getConfigurationName()
	{
		EditText field = (EditText) findViewById(R.id.configuration_name_field);
		return field.getText().toString();
	}
}
