/*
 * Drives the configuration screens under Robolectric: the list, the type chooser, the emulation
 * detail form and the browser detail form. The tests fill forms through their views, pause the
 * activity, and then read the saved tpx file or reopen the list's first row from disk. Other tests
 * cover the demo-expiry dialog and the required-field checks that paint a field red and show a
 * dialog. The rest cover password storage in CenKeyStore, the font-size prompts, and deleting a
 * row in edit mode. The type screen and forms act on the configuration that CenConfigModel holds
 * as active.
 */
package com.dalnemex.tinyterm;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;

import com.dalnemex.tinyterm.Layout.Activities.ConfigurationBrowserDetail;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationEmulationDetail;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationList;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationType;
import com.dalnemex.tinyterm.Layout.Activities.EmulationActivity;
import com.dalnemex.tinyterm.Layout.Activities.IndustrialBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationScreensTest extends AppTestSupport {

    /** ConfigurationType as the list's add button starts it once the demo check passes. */
    private ConfigurationType newConfigurationScreen() {
        // The launcher runs first so ConfigurationList's rows and CenConfigModel are loaded before
        // the type screen adds to them.
        startLauncher();
        // The type screen is built directly, because the list's own add button shows the demo
        // dialog instead (see the first test).
        return Robolectric.buildActivity(ConfigurationType.class).setup().get();
    }

    private ActivityController<ConfigurationEmulationDetail> newUnixForm() {
        ConfigurationType type = newConfigurationScreen();
        // Handlers take a View and are called with null; creating the Unix configuration starts
        // ConfigurationEmulationDetail, which startNext builds.
        type.createUNIXEmulationConfig(null);
        return startNext(type, ConfigurationEmulationDetail.class);
    }

    /** The emulation form for the list's first row, as the list opens it in edit mode. */
    private ConfigurationEmulationDetail reopenFirstRow() {
        // Clearing the rows and model makes startLauncher reload from the tpx files, so the form
        // shows what was saved to disk, not what stayed in memory.
        ReflectionReset.listAndModel();
        startLauncher();
        CenConfigModel.SetActiveTPXConfiguration(0);
        // ConfigItemModelIndex carries the row's id from ConfigurationList, not its position.
        Intent intent = new Intent().putExtra("ConnectionType", 0)
                .putExtra("ConfigItemModelIndex", ConfigurationList.getConfigItemFromIndex(0).getId());
        return Robolectric.buildActivity(ConfigurationEmulationDetail.class, intent).setup().get();
    }

    private static <T extends View> T view(android.app.Activity activity, int id) {
        // The generic findViewById lets each caller assign to the view type it expects without a
        // cast.
        return activity.findViewById(id);
    }

    @Test
    public void demoExpiryStopsAddingAndOpeningConfigurations() throws Exception {
        writeConfiguration("a.tpx", "ConfigTitle=Host", "ConfigType=CONFIGURE_TE", "Host=h", "TelnetPort=23", "CommType=1");
        ConfigurationList list = startLauncher().get();

        // Adding is blocked: the add handler shows the expiry message, and tapping the only row
        // starts no activity.
        list.selectConfiguratinoType(null);
        assertTrue(latestDialogMessage().startsWith("This demo expired on"));
        ListView rows = list.findViewById(android.R.id.list);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        idleMain();
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void newUnixConfigurationRoundTripsEveryFieldThroughFileAndList() throws Exception {
        ActivityController<ConfigurationEmulationDetail> form = newUnixForm();
        ConfigurationEmulationDetail detail = form.get();
        // A new form is pre-filled with the next numbered title, and for this configuration the
        // STARTTLS option is hidden.
        assertEquals("New Connection 1", ((EditText) view(detail, R.id.configuration_name)).getText().toString());
        assertEquals(View.GONE, view(detail, R.id.connection_type_starttls).getVisibility());

        ((EditText) view(detail, R.id.configuration_name)).setText("Shipping");
        ((EditText) view(detail, R.id.connection_hostname_field)).setText("ship.example");
        ((RadioButton) view(detail, R.id.connection_type_ssh)).setChecked(true);
        ((EditText) view(detail, R.id.connection_port_field)).setText("2222");
        ((EditText) view(detail, R.id.connection_username_field)).setText("clerk");
        ((Switch) view(detail, R.id.auto_connect_switch)).setChecked(true);
        ((Switch) view(detail, R.id.prevent_disconnect_switch)).setChecked(true);
        ((Spinner) view(detail, R.id.emulation_type_spinner)).setSelection(3);
        ((EditText) view(detail, R.id.emulation_type_string)).setText("vt220");
        ((Switch) view(detail, R.id.hide_address_bar)).setChecked(true);
        ((Switch) view(detail, R.id.bs_sends_del_switch)).setChecked(true);
        ((Switch) view(detail, R.id.host_utf8_support_switch)).setChecked(true);
        // Pausing twice saves twice, yet the list keeps one row and the folder one file, so later
        // saves overwrite the same file and row.
        form.pause().resume().pause().stop().destroy();

        // getConfigItemFromIndex returns null for an index past the last row.
        assertNull(ConfigurationList.getConfigItemFromIndex(1));
        File[] files = new File(filesDir(), "tpxconfigs").listFiles();
        assertEquals(1, files.length);
        HashMap<String, String> saved = readConfiguration(files[0]);
        assertEquals("Shipping", saved.get("ConfigTitle"));
        assertEquals("5", saved.get("CommType"));
        assertEquals("2222", saved.get("SSHPort"));
        assertEquals("11", saved.get("EmulationType"));
        assertEquals("CONFIGURE_TE", saved.get("ConfigType"));
        assertEquals("Shipping", ConfigurationList.getConfigItemFromIndex(0).getName());

        ConfigurationEmulationDetail again = reopenFirstRow();
        assertEquals("Shipping", ((EditText) view(again, R.id.configuration_name)).getText().toString());
        assertEquals("ship.example", ((EditText) view(again, R.id.connection_hostname_field)).getText().toString());
        assertTrue(((RadioButton) view(again, R.id.connection_type_ssh)).isChecked());
        assertEquals("2222", ((EditText) view(again, R.id.connection_port_field)).getText().toString());
        assertEquals("clerk", ((EditText) view(again, R.id.connection_username_field)).getText().toString());
        assertTrue(((Switch) view(again, R.id.auto_connect_switch)).isChecked());
        // The auto-reconnect switch was never touched and stays off, so turning on its neighbours
        // did not set it.
        assertFalse(((Switch) view(again, R.id.auto_reconnect_switch)).isChecked());
        assertTrue(((Switch) view(again, R.id.prevent_disconnect_switch)).isChecked());
        assertEquals(3, ((Spinner) view(again, R.id.emulation_type_spinner)).getSelectedItemPosition());
        assertEquals("vt220", ((EditText) view(again, R.id.emulation_type_string)).getText().toString());
        assertTrue(((Switch) view(again, R.id.hide_address_bar)).isChecked());
        assertTrue(((Switch) view(again, R.id.bs_sends_del_switch)).isChecked());
        assertTrue(((Switch) view(again, R.id.host_utf8_support_switch)).isChecked());
    }

    @Test
    public void telnetTlsPortSurvivesReopeningTheForm() throws Exception {
        // With CommType 8 the port field is filled from TelnetPort, showing 992 after reopening.
        writeConfiguration("a.tpx", "ConfigTitle=Secure", "ConfigType=CONFIGURE_TE", "Host=h", "TelnetPort=992", "CommType=8");
        ConfigurationEmulationDetail form = reopenFirstRow();
        assertEquals("992", ((EditText) view(form, R.id.connection_port_field)).getText().toString());
    }

    @Test
    public void newIbmConfigurationIs3270AndHidesUnixOnlyFields() throws Exception {
        ConfigurationType type = newConfigurationScreen();
        type.createIBMEmulationConfig(null);
        ConfigurationEmulationDetail form = startNext(type, ConfigurationEmulationDetail.class).get();

        // Creating an IBM configuration makes the active one a 3270 configuration; the form's
        // header names it, and the portrait/landscape section and the SSH choice are hidden.
        assertTrue(CenConfigModel.GetActiveTPXConfiguration().isIBM3270Configuration());
        assertTrue(((android.widget.TextView) view(form, R.id.config_section_config)).getText().toString().startsWith("IBM 3270"));
        assertEquals(View.GONE, view(form, R.id.portrait_and_landscape_settings).getVisibility());
        assertEquals(View.GONE, view(form, R.id.connection_type_ssh).getVisibility());
    }

    @Test
    public void browserFormRejectsMissingUrlAndConnectsOtherwise() throws Exception {
        ConfigurationType type = newConfigurationScreen();
        type.createWebBrowserConfig(null);
        ActivityController<ConfigurationBrowserDetail> controller = startNext(type, ConfigurationBrowserDetail.class);
        ConfigurationBrowserDetail form = controller.get();
        // Pausing and resuming the new form twice before a URL is entered must still leave one
        // row.
        controller.pause().resume().pause().resume();
        assertNull(ConfigurationList.getConfigItemFromIndex(1));
        EditText url = view(form, R.id.configuration_url_field);
        assertEquals("http://", url.getText().toString());

        for (String bad : new String[] { "http://", "" }) {
            url.setText(bad);
            // The background is cleared each round so the red check proves this attempt set it.
            url.setBackground(null);
            shadowOf(form).clickMenuItem(R.id.config_action_connect);
            assertEquals("Please fill in the required fields below in order to proceed.", latestDialogMessage());
            assertEquals(Color.RED, ((ColorDrawable) url.getBackground()).getColor());
            assertNull(shadowOf(form).getNextStartedActivity());
        }

        url.setText("http://intranet.example/app");
        shadowOf(form).clickMenuItem(R.id.config_action_connect);
        Intent started = shadowOf(form).getNextStartedActivity();
        assertEquals(IndustrialBrowser.class.getName(), started.getComponent().getClassName());
        // The started intent carries the row id, and connecting marks that row CONNECTED.
        ConfigurationList.ConfigItemModel row = ConfigurationList.getConfigItem(started.getIntExtra("ConfigItemModelIndex", -1));
        assertEquals(ConfigurationList.ConfigItemStatus.CONNECTED, row.getStatus());
    }

    @Test
    public void emulationFormRejectsEmptyHostOrPort() throws Exception {
        ActivityController<ConfigurationEmulationDetail> controller = newUnixForm();
        ConfigurationEmulationDetail form = controller.get();
        EditText host = view(form, R.id.connection_hostname_field);
        EditText port = view(form, R.id.connection_port_field);

        // The new form starts with an empty host, so the host is flagged; on the next try the
        // cleared port is flagged and nothing starts.
        shadowOf(form).clickMenuItem(R.id.config_action_connect);
        assertEquals(Color.RED, ((ColorDrawable) host.getBackground()).getColor());
        assertEquals("Please fill in the required fields below in order to proceed.", latestDialogMessage());

        host.setText("h.example");
        port.setText("");
        shadowOf(form).clickMenuItem(R.id.config_action_connect);
        assertEquals(Color.RED, ((ColorDrawable) port.getBackground()).getColor());
        assertNull(shadowOf(form).getNextStartedActivity());

        port.setText("23");
        shadowOf(form).clickMenuItem(R.id.config_action_connect);
        Intent session = shadowOf(form).getNextStartedActivity();
        assertEquals(EmulationActivity.class.getName(), session.getComponent().getClassName());
        // This is the same extra that AppTestSupport.startSession passes to EmulationActivity.
        assertTrue(session.getBooleanExtra("ConnectToActiveConfig", false));
        // The host typed into the form reaches the active configuration once the form pauses.
        controller.pause();
        assertEquals("h.example", CenConfigModel.GetActiveTPXConfiguration().getHost());
    }

    @Test
    public void storedPasswordComesBackAndAChangeReplacesTheOldEntry() throws Exception {
        ActivityController<ConfigurationEmulationDetail> form = newUnixForm();
        ((EditText) view(form.get(), R.id.connection_password_field)).setText("secret");
        // Pausing stores the password in CenKeyStore and keeps only its hash in the configuration.
        form.pause();
        String firstHash = CenConfigModel.GetActiveTPXConfiguration().getPasswordHash();
        CenKeyStore store = new CenKeyStore(form.get());
        assertEquals("secret", store.getValue(firstHash));
        form.stop().destroy();

        // Reopened with no row id, the form still fills the password from the key store through
        // the active configuration's hash.
        ActivityController<ConfigurationEmulationDetail> again = Robolectric.buildActivity(ConfigurationEmulationDetail.class,
                new Intent().putExtra("ConnectionType", 0)).setup();
        EditText password = view(again.get(), R.id.connection_password_field);
        assertEquals("secret", password.getText().toString());
        password.setText("changed");
        again.pause();

        assertEquals("changed", store.getValue(CenConfigModel.GetActiveTPXConfiguration().getPasswordHash()));
        // After the change the first hash no longer resolves, so saving a new password removed the
        // old entry.
        try {
            store.getValue(firstHash);
            throw new AssertionError("the old password is still stored");
        } catch (CenCustomException expected) {
        }
    }

    @Test
    public void layoutSettingsStoreAWholeFontSizeAndIgnoreOtherText() throws Exception {
        ActivityController<ConfigurationEmulationDetail> form = newUnixForm();
        CenTPXConfiguration config = CenConfigModel.GetActiveTPXConfiguration();

        // The settings handler opens a prompt whose text field is promt_input.
        form.get().openPortraitSettings(null);
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.promt_input)).setText("20");
        // The positive button stores "20" on the configuration and writes it to the file
        // immediately.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("20", config.getPortraitFontSize());
        File saved = new File(new File(filesDir(), "tpxconfigs"), config.getFilename());
        assertEquals("20", readConfiguration(saved).get("PortraitFontSize"));

        form.get().openLandscapeSettings(null);
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.promt_input)).setText("big");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        form.get().openPortraitSettings(null);
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.promt_input)).setText("30");
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("", config.getLandscapeFontSize());
        assertEquals("20", config.getPortraitFontSize());
    }

    @Test
    public void deletingARowInEditModeRemovesItsFile() throws Exception {
        File first = writeConfiguration("a.tpx", "ConfigTitle=First");
        File second = writeConfiguration("b.tpx", "ConfigTitle=Second");
        ConfigurationList list = startLauncher().get();
        ListView rows = list.findViewById(android.R.id.list);
        // Row order decides which file belongs to row 0, so the title picks the file.
        String firstTitle = ConfigurationList.getConfigItemFromIndex(0).getName();
        File firstFile = firstTitle.equals("First") ? first : second;

        // Entering edit mode renames the first menu item to "Done".
        shadowOf(list).clickMenuItem(R.id.action_edit_configurations);
        assertEquals("Done", optionsMenu(list).getItem(0).getTitle().toString());
        // The looper moves a second after each tap: button_delete_config is tapped first, then
        // action_delete_config on the same row removes it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        rows.getChildAt(0).findViewById(R.id.button_delete_config).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        rows.getChildAt(0).findViewById(R.id.action_delete_config).performClick();
        idleMain();

        // The row's file is deleted, and both the adapter and the model drop to one entry.
        assertFalse(firstFile.exists());
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(1, CenConfigModel.GetTPXConfigurations().size());
    }

    /** Clears the list's rows and the loaded configurations, as a fresh process would. */
    static class ReflectionReset {
        /**
         * Only these two static fields are cleared; other state, such as the active configuration,
         * is left for the caller to set.
         */
        static void listAndModel() {
            org.robolectric.util.ReflectionHelpers.setStaticField(ConfigurationList.class, "configurationModel", null);
            org.robolectric.util.ReflectionHelpers.setStaticField(CenConfigModel.class, "tpxConfigs", null);
        }
    }
}
