package com.dalnemex.tinyterm.Layout.Fragments;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.dalnemex.tinyterm.CenApplication;
import com.dalnemex.tinyterm.CenConfigModel;
import com.dalnemex.tinyterm.CenTPXConfiguration;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationBrowserDetail;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationEmulationDetail;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationList;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationType;
import com.dalnemex.tinyterm.Layout.Activities.EmulationActivity;
import com.dalnemex.tinyterm.Layout.Activities.IndustrialBrowser;
import com.dalnemex.tinyterm.R;

import java.util.EnumSet;

/**
 * A list fragment representing a list of Configurations.
 */
public class ConfigurationListFragment extends ListFragment
{
    /**
     * When true, tapping an item opens its settings screen instead of launching it, and the
     * one-session-per-type check is skipped.
     */
    private boolean isEditingMode = false;

    // keeps track of the last session the user opened.
    private static ConfigurationList.ConfigItemType lastSessionTypeVisited;

    /**
     * The steps run in this order: the demo check, then the same-type session check (only outside
     * edit mode), then the item is made the active configuration, and only then does it branch on
     * edit mode and type.
     */
    @Override
    public void onListItemClick( ListView listView, View view, int position, long id )
    {
        // An expired demo makes the tap do nothing further here.
        if(CenApplication.demoExpired(getActivity()))
        {
            return;
        }

        ConfigurationList.ConfigItemModel configItemModel = ConfigurationList.getConfigItemFromIndex( position );
        final int modelId = configItemModel.getId();

        if( !isEditingMode )
        {
            int connectedConfigItem = ConfigurationList.getConnectedConfigItem(configItemModel.getType());
            // -1 is treated as no session of this type being connected. Tapping the item that owns
            // the connected session is still allowed, so it can be resumed.
            if(connectedConfigItem != -1 && connectedConfigItem != modelId)
            {
                // user has tried to launch another session of the same type whilst another session is active of that type.
                // show the message dialog to explain why not!
                String message = "A session of this type is already active, please stop it first.";
                MessageDialogFragment.openDialog(getActivity(), message);
                return;
            }
        }

        // check if the selected configuration is completely setup and ready to launch.
        final int activeConfigPos = CenConfigModel.GetTPXConfigurationPosition( configItemModel.getConfigName() );

        // The item is made active before either branch, so editing and launching both act on this
        // configuration.
        final CenTPXConfiguration activeConfig = CenConfigModel.SetActiveTPXConfiguration(activeConfigPos);
        if(getIsEditingMode())
        {
            // user has entered the list in edit mode, so we should jump staight to the configuration detail.
            if( activeConfig.getConfigType() == CenTPXConfiguration.ConfigType.CONFIGURE_TE )
            {
                startEmulationConfigurationActivity(activeConfigPos, modelId);
            }
            else
            {
                startBrowserConfigurationActivity(modelId);
            }
        }
        else
        {
            // user has selected a config item from the list whilst not in edit mode, so proceed with validation of the selected item.

            // validate the configuration by type.
            if( activeConfig.getConfigType() == CenTPXConfiguration.ConfigType.CONFIGURE_TE)
            {
                checkEmulationConfiguration(activeConfigPos, modelId);
            }
            else
            {
                checkBrowserConfiguration(activeConfigPos, modelId);
            }
        }
    }

    /**
     * Reopens the activity for the last session type recorded. When nothing has been recorded yet
     * (null), it falls to the browser branch. The emulation intent carries no extras here, unlike
     * startEmulationActivity.
     */
    public void startPreviousSession()
    {
        Intent i;
        if(lastSessionTypeVisited == ConfigurationList.ConfigItemType.EMULATION)
        {
            i = new Intent(getActivity(), EmulationActivity.class);
        }
        else
        {
            i = new Intent(getActivity(), IndustrialBrowser.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }

        getActivity().startActivity(i);
        getActivity().overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_top);
    }

    private void checkBrowserConfiguration(int activeConfigPos, final int modelId)
    {
        final CenTPXConfiguration activeConfig = CenConfigModel.GetConfiguration(activeConfigPos);
        if (activeConfig.getHost().isEmpty() || activeConfig.getHost().equals("http://"))
        {
            PromptDialog dlg = createNotFullyConfiguredDialog();
            // Only YES opens the settings screen; NO leaves the user on the list. PromptDialog
            // consumes the back key, so the handler has to dismiss it explicitly.
            dlg.setEventHandler(new PromptDialog.EventHandler()
            {
                @Override
                public void onUserAction(PromptDialog.PromptDialogResult result)
                {
                    if(result.getButtonPressed() == PromptDialog.DialogButton.YES)
                    {
                        startBrowserConfigurationActivity(modelId);
                    }
                }

                @Override
                public void onBackButton(PromptDialog dialog)
                {
                    dialog.dismiss();
                }
            });
            dlg.open(getActivity());
        }
        else
        {
            startBrowserActivity(modelId);
        }
    }

    private void startBrowserConfigurationActivity(int modelId)
    {
        Intent i = new Intent(getActivity(), ConfigurationBrowserDetail.class);
        // This extra holds the item's id from getId(), not its list position.
        i.putExtra("ConfigItemModelIndex", modelId);
        getActivity().startActivity(i);
        getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    private void startBrowserActivity(int modelId)
    {
        // begin or restore a session for the webview
        lastSessionTypeVisited = ConfigurationList.ConfigItemType.BROWSER;
        Intent i = new Intent(getActivity(), IndustrialBrowser.class);
        // setFlags replaces any earlier flags. REORDER_TO_FRONT brings an existing
        // IndustrialBrowser forward instead of stacking a new one, so its page state is kept.
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.putExtra("ConfigItemModelIndex", modelId);
        getActivity().startActivity(i);
        getActivity().overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_top);
    }

    private void checkEmulationConfiguration(final int activeConfigPos, final int modelId)
    {
        final CenTPXConfiguration activeConfig = CenConfigModel.GetConfiguration(activeConfigPos);
        // validate that this configuration has enough setup to launch!
        if (activeConfig.getHost().isEmpty() || (activeConfig.getCommType() == 5 && activeConfig.getSSHPort().isEmpty())
                || (activeConfig.getCommType() != 5 && activeConfig.getTelnetPort().isEmpty()))
        {
            // Configuration is incomplete, start the config detail.
            PromptDialog dlg = createNotFullyConfiguredDialog();

            dlg.setEventHandler(new PromptDialog.EventHandler()
            {
                @Override
                public void onUserAction(PromptDialog.PromptDialogResult result)
                {
                    if(result.getButtonPressed() == PromptDialog.DialogButton.YES)
                    {
                        startEmulationConfigurationActivity(activeConfigPos, modelId);
                    }
                }

                @Override
                public void onBackButton(PromptDialog dialog)
                {
                    dialog.dismiss();
                }
            });

            dlg.open(getActivity());
        }
        else
        {
            // open the emulation activity
            startEmulationActivity(modelId);
        }
    }

    private void startEmulationConfigurationActivity(final int activeConfigPos, final int modelId)
    {
        // its a telnet based configuration and is ready (or not) for editing.
        final CenTPXConfiguration activeConfig = CenConfigModel.SetActiveTPXConfiguration(activeConfigPos);

        // setup the next activity using the data about the item selected.
        final Intent i = new Intent(getActivity(), ConfigurationEmulationDetail.class);

        // identify the type of connection (used to setup the UI correctly)
        if (activeConfig.isUnixConfiguration())
        {
            // ConnectionType is UNIX or IBM3270. When neither applies, no extra is
            // added at all.
            i.putExtra("ConnectionType", ConfigurationType.ConnectionTypes.UNIX);
        } else if (activeConfig.isIBM3270Configuration())
        {
            i.putExtra("ConnectionType", ConfigurationType.ConnectionTypes.IBM3270);
        }

        // pass the selected config item for the active configuration to allow the user to setup their connection.
        i.putExtra("ConfigItemModelIndex", modelId);
        // This is the activity's startActivityForResult with request code 0, so the result goes to
        // the hosting activity, not to this fragment.
        getActivity().startActivityForResult(i, 0);

        // set the intent transition animations.
        getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    private void startEmulationActivity(int modelId)
    {
        // ensure we track the last session we launched.
        lastSessionTypeVisited = ConfigurationList.ConfigItemType.EMULATION;

        Intent i = new Intent(getActivity(), EmulationActivity.class);
        i.putExtra("ConfigItemModelIndex", modelId);
        // Tells the session to use the configuration made active in onListItemClick.
        i.putExtra("ConnectToActiveConfig", true);
        getActivity().startActivity(i);
        getActivity().overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_top);
    }

    private PromptDialog createNotFullyConfiguredDialog()
    {
        // Message plus Yes/No only. The input box and switch stay hidden, yet the result still
        // reads them.
        EnumSet<PromptDialog.Flags> dialogFlags = EnumSet.of(
                PromptDialog.Flags.DIALOG_SHOW_MESSAGE,
                PromptDialog.Flags.DIALOG_SHOW_POSITIVE_BUTTON,
                PromptDialog.Flags.DIALOG_SHOW_NEGATIVE_BUTTON);

        PromptDialog confirmNotConfiguredDlg = new PromptDialog();

        confirmNotConfiguredDlg.setMessage("This item is not fully " +
                "configured and cannot be launched, would you like to " +
                "configure it now?");
        confirmNotConfiguredDlg.setFlags( dialogFlags );

        return confirmNotConfiguredDlg;
    }

    public void setIsEditingMode( boolean val )
    {
        isEditingMode = val;
    }

    public boolean getIsEditingMode( )
    {
        return isEditingMode;
    }

    /**
     * The field is static, so the recorded type is shared by every instance of this fragment.
     */
    public static void setLastVisitedSessionType(ConfigurationList.ConfigItemType lastVisitedSession)
    {
        ConfigurationListFragment.lastSessionTypeVisited = lastVisitedSession;
    }
}
