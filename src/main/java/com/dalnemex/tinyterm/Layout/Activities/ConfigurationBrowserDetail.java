package com.dalnemex.tinyterm.Layout.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.dalnemex.tinyterm.CenConfigModel;
import com.dalnemex.tinyterm.CenTPXConfiguration;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationList.ConfigItemModel;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationList.ConfigItemStatus;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationList.ConfigItemType;
import com.dalnemex.tinyterm.Layout.Fragments.MessageDialogFragment;
import com.dalnemex.tinyterm.R;

/**
 * The "ConfigItemModelIndex" intent extra is the state that onPause, connect, disconnect and the
 * menu share. A value of -1 means no list item exists yet for this configuration.
 */
public class ConfigurationBrowserDetail extends CenFragmentActivity {
    /**
     * Taken from the "AddConfiguration" extra. It only decides the initial URL text.
     */
    private boolean newConfiguration = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the populate and focus helpers call findViewById, or those
		// lookups find no views.
		setContentView(R.layout.activity_config_browser_detail);
		
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Retrieve inbound data...
		this.newConfiguration = getIntent().getBooleanExtra("AddConfiguration", false);

        // For ease of use, update title to denote configuration type
        populateConfigSectionHeader();
		
		// Populate form and set focus...
		populateFromConfig();
		giveFocusToDefaultField();
	}
	
	@Override
    public void onPause() {
		super.onPause();
		// Edits are written to the active configuration before the list item is created or
		// renamed, so addToModelIfNeeded reads the newly typed title.
		collectFormDataAndSaveConfig(); 
		
		// Add to model if new...
    	int modelId = getIntent().getIntExtra("ConfigItemModelIndex", -1);
    	// If connect already ran, the stored index is no longer -1, so this only renames the item
    	// and does not create a duplicate.
    	getIntent().putExtra("ConfigItemModelIndex", addToModelIfNeeded(modelId));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.configuration_browser_detail, menu);
		return true;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        int modelId = getIntent().getIntExtra("ConfigItemModelIndex", -1);

        ConfigItemModel model = ConfigurationList.getConfigItem(modelId);
        // When this configuration's item is connected, the first menu item is hidden; otherwise
        // the second is hidden. Only one of the two actions shows, and this depends on the order
        // of items in the menu resource.
        if(modelId != -1 && model.getStatus() == ConfigItemStatus.CONNECTED) {
            menu.getItem(0).setVisible(false);
        } else {
            menu.getItem(1).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.config_action_connect:
                connectIfValid();
                return true;
            case R.id.config_action_disconnect:
                disconnect();
                return true;
            case android.R.id.home:
                finish();
                // Slides back in the opposite direction to the connect transition.
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void connectIfValid(){
        // Check data validity and then...
        EditText url = (EditText)findViewById(R.id.configuration_url_field);

        if(url.getText().toString().isEmpty() || url.getText().toString().equals("http://")){
            url.setBackgroundColor(Color.RED);
            MessageDialogFragment.openDialog(this, "Please fill in the required fields below in order to proceed.");
        } else {
            connect();
        }
    }

	private void connect(){
        // Clear any connected browser configuration...
        int activeModelId = ConfigurationList.getConnectedConfigItem(ConfigItemType.BROWSER);

        // Only one browser item stays connected. Any previously connected one is marked not
        // connected, and the browser session is flagged to start fresh.
        if(activeModelId != -1){
            ConfigItemModel activeModel = ConfigurationList.getConfigItem(activeModelId);
            activeModel.setStatus(ConfigItemStatus.NOT_CONNECTED);
            IndustrialBrowser.setClearActiveBrowserSession(); // Start with a fresh browser session.
        }

        // Create Model Item if needed...
    	int modelId = getIntent().getIntExtra("ConfigItemModelIndex", -1);
    	// The list item must exist before its status can be set. The index is written back so that
    	// onPause and the menu find the same item.
    	modelId = addToModelIfNeeded(modelId);
    	getIntent().putExtra("ConfigItemModelIndex", modelId);
    	
    	// Set model status...
    	ConfigItemModel model = ConfigurationList.getConfigItem(modelId);
    	model.setStatus(ConfigItemStatus.CONNECTED);
    	
    	// Create Browser View
    	Intent intent = new Intent(this, IndustrialBrowser.class);
    	// The browser activity receives the list index so it can locate the same configuration
    	// item.
    	intent.putExtra("ConfigItemModelIndex", modelId);
    	startActivity(intent);
    	overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_top);

        // Remember the last visited session type...
        ConfigurationList.setLastVisitedSessionType(ConfigItemType.BROWSER);
	}
	
	private void disconnect(){
        // Disconnect...
        int modelId = getIntent().getIntExtra("ConfigItemModelIndex", -1);

        // Disconnect is only offered when the item is connected, so the stored index refers to an
        // existing item here.
        ConfigItemModel model = ConfigurationList.getConfigItem(modelId);
        model.setStatus(ConfigItemStatus.NOT_CONNECTED);
        IndustrialBrowser.setClearActiveBrowserSession();

        // Go to configuration list view...
        Intent intent = new Intent(this, ConfigurationList.class);
        // When ConfigurationList is already in the task, the activities above it, including this
        // one, are closed instead of stacking a second list.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
	
	/**
	 * With -1, creates a browser item from the active configuration's title and filename and
	 * returns its new index. Otherwise it renames the existing item to the current title and
	 * returns the same index.
	 */
	private int addToModelIfNeeded(int modelId){
        CenTPXConfiguration activeConfig = CenConfigModel.GetActiveTPXConfiguration();
    	if(modelId == -1){
	    	modelId = ConfigurationList.createConfigItemModel(ConfigItemType.BROWSER, activeConfig.getConfigTitle(), activeConfig.getFilename());
    	} else {
    		ConfigItemModel model = ConfigurationList.getConfigItem(modelId);
    		model.setName(activeConfig.getConfigTitle());
    	}
    	
    	return modelId;
	}

    private void giveFocusToDefaultField(){
        EditText field = (EditText)findViewById(R.id.configuration_url_field);
        field.requestFocus();
    }

    private void populateConfigSectionHeader(){
        TextView view = (TextView)findViewById(R.id.config_section_config);
        // Substitutes the "{CONFIG_TYPE}" token in the layout's header text with "Browser".
        view.setText(view.getText().toString().replace("{CONFIG_TYPE}", "Browser"));
    }
	
	private void populateFromConfig(){
		CenTPXConfiguration activeConfig = CenConfigModel.GetActiveTPXConfiguration();
		
		EditText configName = (EditText)findViewById(R.id.configuration_name_field);
		EditText url = (EditText)findViewById(R.id.configuration_url_field);
        Switch hideTitleBar = (Switch)findViewById(R.id.hide_title_bar);
        Switch hideAddressBar = (Switch)findViewById(R.id.hide_address_bar);
        Switch scanSendsCr = (Switch)findViewById(R.id.scan_sends_cr);
		
		configName.setText(activeConfig.getConfigTitle());

        if(this.newConfiguration)
		    url.setText("http://");
        else
            url.setText(activeConfig.getHost());

        hideAddressBar.setChecked(activeConfig.getHideAddressBar());
        hideTitleBar.setChecked(activeConfig.getHideTitleBar());
        scanSendsCr.setChecked(activeConfig.getScanSendsCr());
	}
	
	/**
	 * Mirrors populateFromConfig, writing the same five fields back to the active configuration
	 * before Save persists it.
	 */
	private void collectFormDataAndSaveConfig(){
		CenTPXConfiguration activeConfig = CenConfigModel.GetActiveTPXConfiguration();
		
		EditText configName = (EditText)findViewById(R.id.configuration_name_field);
		EditText url = (EditText)findViewById(R.id.configuration_url_field);
        Switch hideTitleBar = (Switch)findViewById(R.id.hide_title_bar);
        Switch hideAddressBar = (Switch)findViewById(R.id.hide_address_bar);
        Switch scanSendsCr = (Switch)findViewById(R.id.scan_sends_cr);
		
		activeConfig.setConfigTitle(configName.getText().toString());
		activeConfig.setHost(url.getText().toString());
        activeConfig.setHideTitleBar(hideTitleBar.isChecked());
        activeConfig.setHideAddressBar(hideAddressBar.isChecked());
        activeConfig.setScanSendsCr(scanSendsCr.isChecked());
		
		activeConfig.Save(this);
	}
}
