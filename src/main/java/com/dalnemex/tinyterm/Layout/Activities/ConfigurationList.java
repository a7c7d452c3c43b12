/*
 * Shows the saved connection configurations as a list and lets the user open, stop, edit or delete
 * them. onCreate loads a static Vector of ConfigItemModel rows from CenConfigModel and wraps that
 * same Vector in an ArrayAdapter shown by the list fragment, so changing the Vector and calling
 * notifyDataSetChanged updates the screen. A swipe touch listener reveals a delete action that
 * removes a row from both CenConfigModel and the Vector by the same position. Edit mode slides
 * delete buttons in or out, and AnimatorCounter counts running animations so the mode cannot flip
 * mid-animation. Because the model and its static accessors outlive this activity, other screens
 * can add rows and mark them connected.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnemex.tinyterm.CenApplication;
import com.dalnemex.tinyterm.CenConfigModel;
import com.dalnemex.tinyterm.CenTPXConfiguration;
import com.dalnemex.tinyterm.Layout.Fragments.ConfigurationListFragment;
import com.dalnemex.tinyterm.R;
import com.dalnemex.touch.SwipeForActionListViewTouchListener;

import java.util.Vector;

public class ConfigurationList extends CenFragmentActivity {

    public static final String kConfigItemModelHandle = "ConfigItemModelIndex";
	
	public static enum ConfigItemType
	{
		EMULATION,
		BROWSER
	}
	
	public static enum ConfigItemStatus
	{
		NOT_CONNECTED,
		CONNECTED,
		PENDING_STOP,
	}
	
	/**
	 * Row model for one configuration: name is the shown title, configName is the file name used
	 * to find the backing CenTPXConfiguration, and id comes from the static counter. The enclosing
	 * class sets the private fields directly, and status starts as NOT_CONNECTED.
	 */
	public static class ConfigItemModel
	{
		
		/**
		 * Returns the outer static editingEnabled, so every item reports the same value rather
		 * than a per-item state.
		 */
		public boolean getIsModeEditable()
		{
			return editingEnabled;
		}
		
		public String getName() 
		{
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getConfigName() {
			return configName;
		}

		public int getId() {
			return id;
		}

		public ConfigItemType getType() {
			return type;
		}

		public ConfigItemStatus getStatus() {
			return status;
		}
		public void setStatus(ConfigItemStatus status) {
			this.status = status;
		}
		
		public CenTPXConfiguration getConfiguration()
		{
			// Looks the configuration up by file name on every call instead of keeping an index,
			// so the result follows any reordering or deletion in CenConfigModel.
			int i = CenConfigModel.GetTPXConfigurationPosition(configName);
			return CenConfigModel.GetConfiguration(i);
		}

		private String name;
		private String configName;
		private int id;
		private ConfigItemType type;
		private ConfigItemStatus status = ConfigItemStatus.NOT_CONNECTED;
	}
	
	private ConfigurationListFragment listFragment = null;
	
	// For now, this activity maintains it's own adapter based on the configuration model
	
	private static boolean editingEnabled = false;
	/**
	 * Static, so it survives recreation of the activity. Null means not loaded yet. The adapter
	 * holds this same Vector, so replacing it also needs a new adapter.
	 */
	private static Vector<ConfigItemModel> configurationModel;
	private SwipeForActionListViewTouchListener touchListener = null;
	private ArrayAdapter<ConfigItemModel> adapter;
	/**
	 * Set by onNewIntent so that getIntent returns the latest intent; onResume reads the reload
	 * flag from it.
	 */
	private Intent newIntent = null;
	/**
	 * Only incremented and never reset, so ids stay unique even after the model is rebuilt.
	 */
	private static int configItemModelIdCounter = 0;
	/**
	 * Number of edit-mode animations currently running, kept by AnimatorCounter and checked by
	 * toggleEditingEnabled.
	 */
	private int activeAnimations = 0; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configuration_list);
		listFragment = (ConfigurationListFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_configuration_list);
		getActionBar().setIcon(android.R.color.transparent);
		getActionBar().setTitle("Connections");
		
		CenConfigModel.setContext(this);
		// The model must exist before the adapter is made, because the adapter wraps the Vector
		// reference itself.
		createConfigurationModel();
		adapter = createConfigurationArrayAdapter();
		listFragment.setListAdapter(adapter);
		touchListener = createSwipeForActionTouchListener(listFragment);
		// The touch and scroll listeners come from the same swipe listener, so both must be
		// installed on the list view together.
		AbsListView.OnScrollListener s = touchListener.createScrollListener();

		listFragment.getListView().setOnTouchListener(touchListener);
		listFragment.getListView().setOnScrollListener(s);
	}	

	@Override
	public void onResume()
	{
		super.onResume();
	
		// editingEnabled is static and would otherwise carry edit mode over from an earlier visit,
		// so each resume starts outside edit mode.
		editingEnabled = false;
		listFragment.setIsEditingMode(false);
		
		adapter.notifyDataSetChanged();
		invalidateOptionsMenu();

		CenConfigModel.setContext(this);
		
		// If there is an intent extra, reconstruct the list.
		if(getIntent().getBooleanExtra("ReloadConfigurationList", false))
		{
			// Connected rows are disconnected before the model is dropped, because once
			// configurationModel is null they can no longer be found.
			disconnectActiveSessions();
			
			// Set the list model data.
			configurationModel = null;
			createConfigurationModel();
			// A new adapter is needed because the old one still wraps the discarded Vector.
			adapter = createConfigurationArrayAdapter();
			listFragment.setListAdapter(adapter);
			
			displayConfigurationImportResult();
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// The context is cleared while paused and set again in onResume.
		CenConfigModel.setContext(null);
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		newIntent = intent;
		overridePendingTransition(R.anim.slide_from_top, R.anim.slide_to_bottom);
	}
	
	@Override
	public Intent getIntent()
	{
		// Prefers the intent passed to onNewIntent, so extras delivered to an already running
		// instance are seen.
		return newIntent != null ? newIntent : super.getIntent();
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.configuration_list, menu);
	 
	    return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		if(editingEnabled)
		{
			// Depends on the menu order: item 0 is the edit toggle and item 1 is the
			// return-to-session action.
			menu.getItem(0).setTitle("Done");
		}
		else
			menu.getItem(0).setTitle("Edit");
		
		// Each call gives -1 when no row of that type is connected.
		int activeEmulationModelId = getConnectedConfigItem(ConfigItemType.EMULATION);
		int activeBrowserModelId = getConnectedConfigItem(ConfigItemType.BROWSER);
		
		// Only offer to return to a session while one is connected
		menu.getItem(1).setVisible(!(activeEmulationModelId == -1 && activeBrowserModelId == -1));
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean consume = true;
		
		switch (item.getItemId()) {
		
			case R.id.action_edit_configurations:
				
				toggleEditingEnabled();
				break;
			
			case R.id.action_show_emulation:
				
				listFragment.startPreviousSession();
				break;
				
			default:
			
				consume = super.onOptionsItemSelected(item);
		}
		
		return consume;
	}
	
	/**
	 * Lets other screens add a row. If the model has not been loaded, the item is not stored but
	 * its id is still used and returned; a later load from CenConfigModel gives that configuration
	 * a new id.
	 */
	public static int createConfigItemModel(ConfigItemType type, String title, String configFileName)
	{	
		ConfigItemModel item = new ConfigItemModel();
		
		item.name = title;
		item.configName = configFileName;
		item.id = createConfigItemModelId();
		item.type = type;
		
		if(configurationModel != null)
			configurationModel.add(item);
		
		return item.getId();
	}
	
	private static int createConfigItemModelId()
	{
		return configItemModelIdCounter++; 
	}
	
	/**
	 * Returns null for an unknown id. The lookup is a linear scan, as is the search in
	 * getConfigItemPosition.
	 */
	public static ConfigItemModel getConfigItem(int configItemId)
	{
		int position = getConfigItemPosition(configItemId);
		
		return position != -1 ? configurationModel.get(position) : null;
	}
	
	/**
	 * Bounds-checked by list position, not by id: with three rows, index 3 or -1 gives null.
	 */
	public static ConfigItemModel getConfigItemFromIndex(int listIndex)
	{
		return (listIndex >= 0 && listIndex < configurationModel.size()) ? configurationModel.get(listIndex) : null;
	}
	
	/**
	 * Replaces the row found by configItemId. The new item's own id is not compared with
	 * configItemId, so the stored row can end up with a different id.
	 */
	public static boolean setConfigItem(int configItemId, final ConfigItemModel item)
	{
		boolean result;
		int position = getConfigItemPosition(configItemId);
		
		if(position != -1)
		{
			configurationModel.set(position, item);
			result = true;
		}
		else
			result = false;
		
		return result;
	}
	
	/**
	 * Returns the first row whose id matches, or -1. The model must already be loaded, because a
	 * null Vector is not checked here.
	 */
	private static int getConfigItemPosition(int configItemId)
	{
		int position = -1;
		
		for(int i = 0; i < configurationModel.size(); ++i)
		{
			if(configurationModel.get(i).getId() == configItemId)
			{
				position = i;
				break;
			}
		}
			
		return position;
	}
	
	/**
	 * Returns the id of the first connected row of that type in list order, or -1 if there is
	 * none.
	 */
	public static int getConnectedConfigItem(ConfigItemType configItemType)
	{
		int result = -1;
		
		for(int i = 0; i < configurationModel.size(); ++i)
		{
			ConfigItemModel item = configurationModel.get(i);
			
			if(item.getStatus() == ConfigItemStatus.CONNECTED && item.getType() == configItemType)
			{
				result = item.getId();
				break;
			}
		}
		
		return result;
	}
	
	public void disconnectActiveSessions()
	{
		// Does nothing before both the model and the adapter exist, for example when called early
		// from onResume.
		if(configurationModel != null && adapter != null)
		{
			// Disconnect any active connection.
			for(int i = 0; i < configurationModel.size(); ++i)
			{
				ConfigItemModel configModel = configurationModel.get(i);
				
				if(configModel.getStatus() == ConfigItemStatus.CONNECTED)
				{
					// Emulation rows keep their status here. Only browser rows are reset to
					// NOT_CONNECTED directly.
					if(configModel.getType() == ConfigItemType.EMULATION)
						configModel.getConfiguration().Disconnect(0);
					else
					{
						IndustrialBrowser.setClearActiveBrowserSession();
						configModel.setStatus(ConfigItemStatus.NOT_CONNECTED);
					}
				}
			}
			
			adapter.notifyDataSetChanged();
		}
	}
	
	// View click handlers
	public void openGlobalOptions(View view)
	{
		Intent globalOptions = new Intent(this, GlobalSettings.class);
		
        startActivity(globalOptions);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
	}
	
	/**
	 * Opens the new-configuration screen only while CenApplication.demoExpired is false.
	 */
	public void selectConfiguratinoType(View view) 
	{
		//Demo expired?
		if(!CenApplication.demoExpired(this))
		{
			Intent connectionIntent = new Intent(this, ConfigurationType.class);
			startActivity(connectionIntent);
		}
	}
	
    public void swipeItemForButton(View view)
    {
		// Assumes the button is a direct child of the row view, whose parent is the row that gets
		// swiped.
		View listItem = (View)view.getParent();
    	touchListener.swipe(listItem);
    }
    
    /**
     * Manual Content Creation
     */
	private void createConfigurationModel()
	{
		// Builds only when null, so a reload must set the field to null first. Row i matches
		// CenConfigModel index i at build time, and the delete callback relies on that alignment.
		if(configurationModel == null)
		{
			CenConfigModel.LoadTPXConfigurations();
			final int count = CenConfigModel.GetTPXConfigurations().size();
			
			configurationModel = new Vector<ConfigItemModel>();
			
			for(int i = 0; i < count; ++i)
			{
				CenTPXConfiguration config = CenConfigModel.GetConfiguration(i);
				
				ConfigItemModel item = new ConfigItemModel();
				
				item.name = config.getConfigTitle();
				item.configName = config.getFilename();
				item.id = createConfigItemModelId();
				// CONFIGURE_TE maps to EMULATION and every other type maps to BROWSER.
				item.type = config.getConfigType() == CenTPXConfiguration.ConfigType.CONFIGURE_TE ? ConfigItemType.EMULATION : ConfigItemType.BROWSER;
				
				configurationModel.add(item);
			}
		}
	}
	
	/**
	 * Get list adapter for ConfigurationItemModel
	 */
	private ArrayAdapter<ConfigItemModel> createConfigurationArrayAdapter() 
	{
	    return new ArrayAdapter<ConfigItemModel>(this, R.layout.fragment_config_list_item, configurationModel) 
	    {
	    	
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) 
	        {
	            View view = convertView;
	            
	            // Reuses a recycled row view when one is given, and inflates a new one only
	            // otherwise.
	            if (view == null) 
	            {
	            	view = LayoutInflater.from(ConfigurationList.this).inflate(R.layout.fragment_config_list_item, parent, false);
	            }
	            
	            TextView title = (TextView)view.findViewById(R.id.config_title);
	            final Button stopButton = (Button) view.findViewById(R.id.button_stop_connection);
	            final ConfigItemModel model = configurationModel.get(position);
	            
	            title.setText(model.name);
	            
	            // Duration 0 makes a recycled or newly shown row jump straight to the current edit
	            // state, which covers rows that were off screen during the toggle.
	            if(configurationModel.get(position).getIsModeEditable())
	            	setListItemEditingModeOn(view, 0);
	            else
	            	setListItemEditingModeOff(view, 0);
	            
	            if(model.getStatus() == ConfigItemStatus.CONNECTED)
	            {
	                    stopButton.setVisibility(View.VISIBLE);
	                    // The listener is reset on every bind and captures this position's model,
	                    // so a recycled view never stops a row it no longer shows.
	                    stopButton.setOnClickListener(new View.OnClickListener()
	                    {
	                            @Override
	                            public void onClick(View v) 
	                            {
	                            	if(model.getType() == ConfigItemType.BROWSER)
	                            	{
	                            		model.setStatus(ConfigItemStatus.NOT_CONNECTED);
	                            		IndustrialBrowser.setClearActiveBrowserSession();
	                            	}
	                            	else
	                            	{
	                            		// Emulation rows go to PENDING_STOP instead of
	                            		// NOT_CONNECTED, and the configuration is found by file
	                            		// name before it is disconnected.
	                            		model.setStatus(ConfigItemStatus.PENDING_STOP);
		                                 
	                            		// Disconnect the TPX configuration
	                            		int i = CenConfigModel.GetTPXConfigurationPosition(model.getConfigName());
		                                CenTPXConfiguration config = CenConfigModel.GetConfiguration(i);
		                                config.Disconnect(0);
	                            	}
	                                    
	                                    // The menu is redrawn as well, so the return-to-session
	                                    // item hides once nothing stays connected.
	                                    adapter.notifyDataSetChanged();
	                                    invalidateOptionsMenu();
	                            }
	                    });
	            }
	            else
	            {
	            	// INVISIBLE rather than GONE keeps the button's space, so row layout does not
	            	// shift.
	            	stopButton.setVisibility(View.INVISIBLE);
	            }

	          return view;
	        }
	    };
	}
	
	private SwipeForActionListViewTouchListener createSwipeForActionTouchListener(ListFragment listFragment)
	{
		ListView listView = listFragment.getListView();
		
		return new SwipeForActionListViewTouchListener(this, listView, new SwipeForActionListViewTouchListener.SwipeForActionCallbacks() {

				@Override
				public void onClick(int position) {
					
					// The same position indexes both CenConfigModel and configurationModel, so the
					// two lists must stay in the same order.
					ConfigItemModel item = configurationModel.get(position);
					
					// Disconnect active connection
					if(item.getStatus() == ConfigItemStatus.CONNECTED)
					{
						if(item.getType() == ConfigItemType.BROWSER)
							IndustrialBrowser.setClearActiveBrowserSession();
						else
						{
							CenTPXConfiguration config = CenConfigModel.GetConfiguration(position);
							config.Disconnect(0);
						}
					}
					
					CenConfigModel.DeleteTPXConfiguration(position);
					configurationModel.remove(position);
					adapter.notifyDataSetChanged();
		    		// Passes null to swipe, as toggleEditingEnabled does when leaving edit mode.
		    		touchListener.swipe(null);
				}

		}, R.layout.fragment_config_delete_action, R.id.action_delete_config);
	}
	
	private void toggleEditingEnabled()
	{
		// Toggling is ignored while any slide animation runs, so edit state and row positions stay
		// in step.
		if(activeAnimations > 0)
			return;
		
		ListView listView = listFragment.getListView();
		
		if(editingEnabled)
		{
			setEditingModeOff(listView);
			touchListener.swipe(null);
			listFragment.setIsEditingMode(false);
		}
		else
		{
			setEditingModeOn(listView);
			listFragment.setIsEditingMode(true);
		}
		
		invalidateOptionsMenu();
	}
	
	private void setEditingModeOn(ListView listView)
	{
		if(!editingEnabled && listView != null)
		{
			// getChildAt covers only the attached child views, so indices beyond them return null
			// and are skipped by the per-row methods. Rows that scroll into view later get their
			// state from getView.
			for(int i = 0, count = listView.getCount(); i < count; ++i)
			{
				View listItem = listView.getChildAt(i);
				setListItemEditingModeOn(listItem, 500);
			}
			
			editingEnabled = true;
		}
	}
	
	private void setEditingModeOff(ListView listView)
	{
		if(editingEnabled && listView != null)
		{
			for(int i = 0, count = listView.getCount(); i < count; ++i)
			{
				View listItem = listView.getChildAt(i);
				setListItemEditingModeOff(listItem, 500);
			}
			
			editingEnabled = false;
		}
	}
	
	private void setListItemEditingModeOn(View listItem, int duration)
	{
		if(listItem != null)
		{
			final Button deleteButton = (Button)listItem.findViewById(R.id.button_delete_config);
			final TextView configTitle = (TextView)listItem.findViewById(R.id.config_title);
			
			// Slides the button back to translation 0 while turning it 360 degrees. It is made
			// visible at the start so it shows while moving in.
			deleteButton.animate().translationX(0).rotation(360).setDuration(duration).setListener(new AnimatorCounter()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
					deleteButton.setVisibility(View.VISIBLE);
					// super must still run so the animation is counted.
					super.onAnimationStart(animation);
				}
			});
			configTitle.animate().translationX(0).setDuration(duration).setListener(new AnimatorCounter());
		}
	}
	
	private void setListItemEditingModeOff(View listItem, int duration)
	{
		if(listItem != null)
		{
			final Button deleteButton = (Button) listItem.findViewById(R.id.button_delete_config);
			final TextView configTitle = (TextView)listItem.findViewById(R.id.config_title);
			
			// Skips rows already moved left. With an 80 px button a translation of -80 means it is
			// hidden, so it is not moved again.
			if(!(deleteButton.getTranslationX() < 0.f))
			{
				// Button and title both move left by the button width, e.g. 80 px to -80, which
				// hides the button and lets the title fill its place.
				deleteButton.animate().translationX(-deleteButton.getWidth()).rotation(-360).setDuration(duration)
					.setListener(new AnimatorCounter() 
								 	{
										@Override
										public void onAnimationEnd(Animator animation)
										{
											deleteButton.setVisibility(View.INVISIBLE);
									
											// super must still run, or activeAnimations would
											// never drop back.
											super.onAnimationEnd(animation);
										}
								 	}
					);
				
				configTitle.animate().translationX(-deleteButton.getWidth()).setDuration(duration)
					.setListener(new AnimatorCounter());
			}
		}
	}
	
	private void displayConfigurationImportResult()
	{
		// The import result extras are read from the same intent that carried the reload flag.
		boolean importSuccess = getIntent().getBooleanExtra("ConfigurationImportSuccess", false);
		String resultMessage = getIntent().getStringExtra("ImportResultMessage");
		
		// A successful import shows a short toast and a failed one shows a long toast, both with
		// the passed message.
		if(importSuccess)
			Toast.makeText(this, resultMessage, Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(this, resultMessage, Toast.LENGTH_LONG).show();
		
		// One-shot, clear the boolean flag
		getIntent().putExtra("ReloadConfigurationList", false);
	}
	
	public static void setLastVisitedSessionType(final ConfigItemType sessionType)
	{
		// Only forwards to the fragment's static setter.
		ConfigurationListFragment.setLastVisitedSessionType(sessionType);
	}
	
	/**
	 * Animation Counter
	 * 
	 * Increments/decrements the number of running animations.
	 * By also creating each animator listener as a new instance,
	 * we can determine whether there are running animations.
	 */
	private class AnimatorCounter implements Animator.AnimatorListener
	{
		
		/**
		 * Start increments the count and end decrements it; a cancelled animation also ends, so
		 * cancel leaves the count alone. toggleEditingEnabled relies on this count.
		 */
		@Override
		public void onAnimationCancel(Animator animation) 
		{
			
		}

		@Override
		public void onAnimationEnd(Animator animation)
		{
			// Cancellation also fires end, which is why the count is lowered here and not in
			// onAnimationCancel.
			--activeAnimations;
		}

		@Override
		public void onAnimationRepeat(Animator animation) 
		{
			
		}

		@Override
		public void onAnimationStart(Animator animation)
		{
			// Each listener instance sees one start and one end, so the count returns to zero when
			// every animation finishes.
			++activeAnimations;
		}
	}
}
