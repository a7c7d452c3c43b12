/*
 * Edits the active terminal configuration for a UNIX or IBM 3270 connection and saves it back when
 * the screen pauses. onCreate reads the ConnectionType extra, shapes the layout for that type and
 * fills the form from the configuration returned by CenConfigModel.GetActiveTPXConfiguration.
 * onPause writes every field back, calls Save, and stores the ConfigurationList index in this
 * activity's own intent, so later pauses, menu preparation and connects reuse that list entry
 * rather than creating another. The connect action checks host and port, disconnects any connected
 * emulation entry, then starts EmulationActivity for this entry.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.dalnemex.tinyterm.CenConfigModel;
import com.dalnemex.tinyterm.CenCustomException;
import com.dalnemex.tinyterm.CenKeyStore;
import com.dalnemex.tinyterm.CenTPXConfiguration;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationList.ConfigItemModel;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationList.ConfigItemStatus;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationList.ConfigItemType;
import com.dalnemex.tinyterm.Layout.CenLayoutSettingsDialogManager;
import com.dalnemex.tinyterm.Layout.Fragments.MessageDialogFragment;
import com.dalnemex.tinyterm.R;

import java.util.Vector;

public class ConfigurationEmulationDetail extends CenFragmentActivity {

	/**
	 * Intent extra key; connect() sets it to true on the intent that starts EmulationActivity, and
	 * the disconnect menu action leaves it unset.
	 */
	public final static String kConnectToActiveConfig = "ConnectToActiveConfig";
	
	/**
	 * Set once in onCreate and read by the header, spinner, load and save steps to choose between
	 * the UNIX and IBM 3270 branches.
	 */
	private int connectionType;
	/**
	 * Maps a UNIX spinner position to a stored emulation type: position i saves
	 * unixEmulationMap[i], and loading searches this array for the stored value. For example,
	 * position 3 saves 11, and a stored 11 selects position 3 again. Entries pair with the
	 * unix_emulation_types array resource by position.
	 */
	private static int[] unixEmulationMap = new int[] {0, 1, 2, 11, 5, 6, 7, 8, 9, 10, 12, 13, 14, 15, 16, 28, 17, 18, 19, 29, 3, 20};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config_emulation_detail);
		
		// UNIX, IBM 3270, or -1 when the extra is absent. With -1 neither branch runs: no
		// views are hidden, the header keeps its placeholder and the spinner gets no adapter.
		connectionType = getIntent().getIntExtra("ConnectionType", -1);

		// Both the header and the spinner depend on connectionType, so they run only after it is
		// read.
		populateConfigSectionHeader();
		populateEmulationTypeSpinner();
		if (connectionType == ConfigurationType.ConnectionTypes.UNIX) {
			hideView(R.id.connection_type_starttls);
			hideView(R.id.connection_type_ssl_tls);
			hideView(R.id.connection_password_field);
		}
		else if (connectionType == ConfigurationType.ConnectionTypes.IBM3270) {
			hideView(R.id.portrait_and_landscape_settings);
			hideView(R.id.connection_type_ssh);
			hideView(R.id.connection_username_field);
			hideView(R.id.connection_password_field);
		}
		// These three sections are hidden for every type, yet populateFromConfig still fills their
		// switches and collectFormDataAndSaveConfig saves them. Their stored values therefore pass
		// through unchanged.
		hideView(R.id.auto_connect_section);
		hideView(R.id.auto_reconnect_section);
		hideView(R.id.auto_disconnect_section);
		// Must follow populateEmulationTypeSpinner, because setSelection needs the adapter's
		// entries already in place.
		populateFromConfig();
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Saving on every pause means leaving by back, up or a connect all persist the edits
		// without a separate save action.
		collectFormDataAndSaveConfig();
		
		// On the first pause the extra is -1, so addToModelIfNeeded creates a list entry. Writing
		// its index back makes every later call see an existing entry and only rename it.
		int modelId = getIntent().getIntExtra("ConfigItemModelIndex", -1);
		getIntent().putExtra("ConfigItemModelIndex", addToModelIfNeeded(modelId));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.configuration_detail, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int modelId = getIntent().getIntExtra("ConfigItemModelIndex", -1);
		
		ConfigItemModel model = ConfigurationList.getConfigItem(modelId);

		// When this entry is the connected emulation, the item at index 0 is hidden; otherwise the
		// item at index 1 is. Exactly one of the two stays visible, and which action each is
		// follows the order in the configuration_detail menu resource.
		if (modelId != -1 && model.getStatus() == ConfigItemStatus.CONNECTED) {
			menu.getItem(0).setVisible(false);
		}
		else {
			menu.getItem(1).setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
			break;
		case R.id.config_action_connect:
			connectIfValid();
			break;
		case R.id.config_action_disconnect:
			// Ends the connected emulation session, then opens EmulationActivity without
			// kConnectToActiveConfig.
			disconnect();
			Intent intent = new Intent(this, EmulationActivity.class);
			startActivity(intent);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
    	return ret;
    }

	public void openPortraitSettings(View view) {
		CenLayoutSettingsDialogManager.openPortraitSettings(this);
	}

	public void openLandscapeSettings(View view) {
		CenLayoutSettingsDialogManager.openLandscapeSettings(this);
	}

	
	/**
	 * Each empty field is turned red separately, so both can be flagged at once. connect() runs
	 * only when both fields have text.
	 */
	private void connectIfValid() {
		EditText hostField = (EditText)findViewById(R.id.connection_hostname_field);
		EditText portField = (EditText)findViewById(R.id.connection_port_field);
		
		if ( hostField.getText().toString().isEmpty() ) {
			hostField.setBackgroundColor(Color.RED);
		}
		
		if ( portField.getText().toString().isEmpty() ) {
			portField.setBackgroundColor(Color.RED);
		}

        if ( hostField.getText().toString().isEmpty() || portField.getText().toString().isEmpty() ) {
			
			String message = "Please fill in the required fields below in order to proceed.";
			MessageDialogFragment.openDialog(this, message);
		}
		else {
			connect();
		}
	}
	
	/**
	 * Any connected emulation entry is disconnected first. The list entry is then created or
	 * renamed, and its index is both kept in this intent and passed on with the type and
	 * kConnectToActiveConfig.
	 */
	private void connect() {
		disconnect();
		Intent intent = new Intent(this, EmulationActivity.class);
		int connectionType = getIntent().getIntExtra("ConnectionType", -1);
		int modelId = getIntent().getIntExtra("ConfigItemModelIndex", -1);
		modelId = addToModelIfNeeded(modelId);
		getIntent().putExtra("ConfigItemModelIndex", modelId);
		intent.putExtra(kConnectToActiveConfig, true);
		intent.putExtra("ConnectionType", connectionType);
		intent.putExtra("ConfigItemModelIndex", modelId);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_top);
		// Records emulation as the last visited session type once the emulation screen has been
		// started.
		ConfigurationList.setLastVisitedSessionType(ConfigItemType.EMULATION);
	}
	
	/**
	 * getConnectedConfigItem returns -1 when no emulation entry is connected; in that case nothing
	 * happens.
	 */
	private void disconnect() {
		int activeModelId = ConfigurationList.getConnectedConfigItem(ConfigItemType.EMULATION);
		if (activeModelId != -1) {
			ConfigItemModel activeModel = ConfigurationList.getConfigItem(activeModelId);
			activeModel.getConfiguration().Disconnect(0);
		}
	}

	/**
	 * Title and filename come from the active configuration. For -1, a new EMULATION entry is
	 * created and its index is returned. For any other index, that entry is renamed to the current
	 * title, which may have just been edited because onPause saves first.
	 */
	private int addToModelIfNeeded(int modelId) {
		CenTPXConfiguration activeConfig = CenConfigModel.GetActiveTPXConfiguration();
		if (modelId == -1) {
			modelId = ConfigurationList.createConfigItemModel(ConfigItemType.EMULATION, activeConfig.getConfigTitle(), activeConfig.getFilename());
		}
		else {
			ConfigItemModel model = ConfigurationList.getConfigItem(modelId);
			model.setName(activeConfig.getConfigTitle());
		}
		return modelId;
	}
	
	/**
	 * Replaces the {CONFIG_TYPE} placeholder in the layout's header text. For any other type, the
	 * placeholder text stays as loaded.
	 */
	private void populateConfigSectionHeader() {
		TextView header = (TextView)findViewById(R.id.config_section_config);
		String str = header.getText().toString();
		if (connectionType == ConfigurationType.ConnectionTypes.UNIX) {
			header.setText(str.replace("{CONFIG_TYPE}", "UNIX Emulation"));
		}
		else if (connectionType == ConfigurationType.ConnectionTypes.IBM3270) {
			header.setText(str.replace("{CONFIG_TYPE}", "IBM 3270"));
		}
	}
	
	/**
	 * adapter stays null unless the type is UNIX or IBM 3270, and in that case the spinner is left
	 * without entries.
	 */
	private void populateEmulationTypeSpinner() {
		ArrayAdapter<CharSequence> adapter = null;
		if (connectionType == ConfigurationType.ConnectionTypes.UNIX) {
			adapter = ArrayAdapter.createFromResource(this, R.array.unix_emulation_types, android.R.layout.simple_spinner_item);
		}
		else if (connectionType == ConfigurationType.ConnectionTypes.IBM3270) {
			adapter = ArrayAdapter.createFromResource(this, R.array.ibm3270_emulation_types, android.R.layout.simple_spinner_item);
		}
		
		if (adapter != null) {
			Spinner emulationTypeSpinner = (Spinner)findViewById(R.id.emulation_type_spinner);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			emulationTypeSpinner.setAdapter(adapter);
		}
	}

	/**
	 * A missing id is ignored, so one list of ids can be hidden whatever the layout holds.
	 */
	private void hideView(int id) {
		View view = findViewById(id);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Copies the active configuration into the form. The password is not stored in the
	 * configuration; it is fetched from CenKeyStore using the hash kept there.
	 */
	private void populateFromConfig() {
		CenTPXConfiguration activeConfig = CenConfigModel.GetActiveTPXConfiguration();
		CenKeyStore store = new CenKeyStore(this);

		EditText conf = (EditText)findViewById(R.id.configuration_name);
		EditText host = (EditText)findViewById(R.id.connection_hostname_field);
		EditText port = (EditText)findViewById(R.id.connection_port_field);
		RadioButton telnetNoSSL = (RadioButton)findViewById(R.id.connection_type_telnet);
		RadioButton sshNoSSL = (RadioButton)findViewById(R.id.connection_type_ssh);
		RadioButton telnetStartTLS = (RadioButton)findViewById(R.id.connection_type_starttls);
		RadioButton telnetSSL = (RadioButton)findViewById(R.id.connection_type_ssl_tls);
		EditText username = (EditText)findViewById(R.id.connection_username_field);
		EditText password = (EditText)findViewById(R.id.connection_password_field);
		Switch autoConnectSwitch = (Switch)findViewById(R.id.auto_connect_switch);
		Switch autoReconnectSwitch = (Switch)findViewById(R.id.auto_reconnect_switch);
		Switch preventDisconnectSwitch = (Switch)findViewById(R.id.prevent_disconnect_switch);
		Spinner emulationType = (Spinner)findViewById(R.id.emulation_type_spinner);
		EditText emulationString = (EditText)findViewById(R.id.emulation_type_string);
		Switch hideAddressBarSwitch = (Switch)findViewById(R.id.hide_address_bar);
		Switch bsSendsDel = (Switch)findViewById(R.id.bs_sends_del_switch);
		Switch utf8Support = (Switch)findViewById(R.id.host_utf8_support_switch);
		
		conf.setText(activeConfig.getConfigTitle());
        host.setText(activeConfig.getHost());
        // Comm types: 1 = Telnet, 5 = SSH, 4 = Telnet STARTTLS, 8 = Telnet SSL/TLS
        if (activeConfig.getCommType() == 1) {
        	telnetNoSSL.setChecked(true);
        	port.setText(activeConfig.getTelnetPort());
        }
        else if (activeConfig.getCommType() == 5) {
        	sshNoSSL.setChecked(true);
        	port.setText(activeConfig.getSSHPort());
        }
        else if (activeConfig.getCommType() == 4) {
        	telnetStartTLS.setChecked(true);	
        	port.setText(activeConfig.getTelnetPort());
        }
        else if (activeConfig.getCommType() == 8) {
        	telnetSSL.setChecked(true);
        	port.setText(activeConfig.getTelnetPort());
        }
        username.setText(activeConfig.getUsername());
        // If the key store throws, the trace is printed and the password field stays empty while
        // the rest of the form is still filled.
        try {
			password.setText(store.getValue(activeConfig.getPasswordHash()));
		} catch (CenCustomException e) {
			e.printStackTrace();
		}
        autoConnectSwitch.setChecked(activeConfig.getAutoConnect());
        autoReconnectSwitch.setChecked(activeConfig.getAutoReconnect());
        preventDisconnectSwitch.setChecked(activeConfig.getPreventDisconnect());
        // Reverse of the save mapping: builds a list from unixEmulationMap so indexOf can find the
        // position holding the stored type.
        if (connectionType == ConfigurationType.ConnectionTypes.UNIX) {
        	Vector<Integer> etable = new Vector<Integer>(unixEmulationMap.length);
        	for (int i=0; i<unixEmulationMap.length; i++) {
        		etable.add(Integer.valueOf(unixEmulationMap[i]));
        	}
        	int et = etable.indexOf(Integer.valueOf(activeConfig.getEmulationType()));
         	emulationType.setSelection(et);
        }
        else if (connectionType == ConfigurationType.ConnectionTypes.IBM3270) {
        	// For IBM 3270 the stored index is the spinner position itself, with no mapping.
        	emulationType.setSelection(activeConfig.getIBM3270Idx());
        }
        emulationString.setText(activeConfig.getEmulationString());
        hideAddressBarSwitch.setChecked(activeConfig.getHideAddressBar());
        bsSendsDel.setChecked(activeConfig.getBSSendsDel());
        utf8Support.setChecked(activeConfig.getUTF8Host());
	}
	
	/**
	 * Mirrors populateFromConfig, writing each view's state into the active configuration and
	 * saving it at the end.
	 */
	private void collectFormDataAndSaveConfig() {
		CenTPXConfiguration activeConfig = CenConfigModel.GetActiveTPXConfiguration();
		CenKeyStore store = new CenKeyStore(this);
		
		EditText conf = (EditText)findViewById(R.id.configuration_name);
		EditText host = (EditText)findViewById(R.id.connection_hostname_field);
		EditText port = (EditText)findViewById(R.id.connection_port_field);
		RadioButton telnetNoSSL = (RadioButton)findViewById(R.id.connection_type_telnet);
		RadioButton sshNoSSL = (RadioButton)findViewById(R.id.connection_type_ssh);
		RadioButton telnetStartTLS = (RadioButton)findViewById(R.id.connection_type_starttls);
		RadioButton telnetSSL = (RadioButton)findViewById(R.id.connection_type_ssl_tls);
		EditText username = (EditText)findViewById(R.id.connection_username_field);
		EditText password = (EditText)findViewById(R.id.connection_password_field);
		Switch autoConnectSwitch = (Switch)findViewById(R.id.auto_connect_switch);
		Switch autoReconnectSwitch = (Switch)findViewById(R.id.auto_reconnect_switch);
		Switch preventDisconnectSwitch = (Switch)findViewById(R.id.prevent_disconnect_switch);
		Spinner emulationType = (Spinner)findViewById(R.id.emulation_type_spinner);
		EditText emulationString = (EditText)findViewById(R.id.emulation_type_string);
		Switch hideAddressBar = (Switch)findViewById(R.id.hide_address_bar);
		Switch bsSendsDel = (Switch)findViewById(R.id.bs_sends_del_switch);
		Switch hostUTF8Support = (Switch)findViewById(R.id.host_utf8_support_switch);
		
        activeConfig.setConfigTitle(conf.getText().toString());
        activeConfig.setHost(host.getText().toString());
        // The port text goes to the telnet port or the SSH port depending on the checked button,
        // so the other port keeps its earlier value. If no button is checked, neither the port nor
        // the comm type changes.
        if (telnetNoSSL.isChecked()) {
        	activeConfig.setTelnetPort(port.getText().toString());
        	activeConfig.setCommType(1);
        }
        else if (sshNoSSL.isChecked()) {
        	activeConfig.setSSHPort(port.getText().toString());
        	activeConfig.setCommType(5);
        }
        else if (telnetStartTLS.isChecked()) {
        	activeConfig.setCommType(4);
        	activeConfig.setTelnetPort(port.getText().toString());
        }
        else if (telnetSSL.isChecked()) {
        	activeConfig.setCommType(8);
        	activeConfig.setTelnetPort(port.getText().toString());
        }
        activeConfig.setUsername(username.getText().toString());
        // Runs inside one key store transaction: the old secret is deleted under its hash, a
        // non-empty password is stored and its returned hash saved in the configuration, and an
        // empty password clears the hash. If any of the three exceptions is caught, its trace is
        // printed and the method goes on to save the remaining fields.
        try {
        	store.begin();
			//Wipe any existing value:
			store.delValue(activeConfig.getPasswordHash());
			
			String passwordValue = password.getText().toString();
			if (!passwordValue.equals("")) {
				activeConfig.setPasswordHash(store.setValue(passwordValue));
			}
			else {
				activeConfig.setPasswordHash("");
			}
			
			store.commit();
		} catch (CenKeyStore.CenNotInTransaction e) {
			e.printStackTrace();
		} catch (CenKeyStore.CenIllegalOperationInTransaction e) {
			e.printStackTrace();
		} catch (CenCustomException e) {
			e.printStackTrace();
		}
        activeConfig.setAutoConnect( autoConnectSwitch.isChecked() );
        activeConfig.setAutoReconnect( autoReconnectSwitch.isChecked() );
        activeConfig.setPreventDisconnect( preventDisconnectSwitch.isChecked() );
        if (connectionType == ConfigurationType.ConnectionTypes.UNIX) {
        	// Forward mapping: the spinner position indexes unixEmulationMap to get the stored
        	// type.
        	activeConfig.setEmulationType( unixEmulationMap[emulationType.getSelectedItemPosition()] );
        }
        else if (connectionType == ConfigurationType.ConnectionTypes.IBM3270) {
        	// IBM 3270 keeps a fixed emulation type and records the chosen variant as the spinner
        	// position.
        	activeConfig.setEmulationType( CenTPXConfiguration.kIBM3270EmulationType );
        	activeConfig.setIBM3270Idx( emulationType.getSelectedItemPosition() );
        }
        activeConfig.setEmulationString( emulationString.getText().toString() );
        activeConfig.setHideAddressBar( hideAddressBar.isChecked() );
        activeConfig.setBSSendsDel( bsSendsDel.isChecked() );
        activeConfig.setUTF8Host( hostUTF8Support.isChecked() );
        
        // Persists only after every field has been copied, so one Save covers all edits.
        activeConfig.Save(this);
	}
}
