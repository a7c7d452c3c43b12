/*
 * Tests configuration rules without screens. CenConfigModel reads tpx files from the tpxconfigs
 * folder, and CenTPXConfiguration saves and reloads with defaults. The model numbers new
 * configurations and guards deletion. CenKeyStore allows changes only inside one begin/commit
 * transaction. Loading and selecting configurations go through CenConfigModel's static list and
 * active entry.
 */
package com.dalnemex.tinyterm;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationRulesTest extends AppTestSupport {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loadingReadsOnlyTpxFilesAndKeepsValuesWithEquals() throws Exception {
        // The Host value contains '=' and still loads whole, so only the first '=' splits key from
        // value; an empty "Username=" loads as "", not null.
        writeConfiguration("a.tpx", "ConfigTitle=Plain", "Host=http://orders.plant.test/pick?dock=3&shift=B", "Username=");
        // A .txt file in the same folder is skipped, which leaves exactly one configuration.
        writeConfiguration("notes.txt", "ConfigTitle=Not a configuration");

        ArrayList<CenTPXConfiguration> configs = CenConfigModel.LoadTPXConfigurationsFromPath(context, "tpxconfigs");

        assertEquals(1, configs.size());
        assertEquals("Plain", configs.get(0).getConfigTitle());
        assertEquals("a.tpx", configs.get(0).getFilename());
        assertEquals("http://orders.plant.test/pick?dock=3&shift=B", configs.get(0).getHost());
        assertEquals("", configs.get(0).getUsername());
    }

    @Test
    public void savedConfigurationLoadsBackWithItsTypeAndDefaults() throws Exception {
        new File(filesDir(), "tpxconfigs").mkdirs();
        // The tpxconfigs folder is created first because Save writes into it.
        CenTPXConfiguration config = new CenTPXConfiguration("n.tpx", "Browser");
        config.setConfigType(CenTPXConfiguration.ConfigType.CONFIGURE_IB);
        config.Save(context);
        CenTPXConfiguration ibm = new CenTPXConfiguration("i.tpx", "Mainframe");
        ibm.configureAsEmulator(25);
        ibm.Save(context);

        // This overload groups the loaded configurations into lists keyed by the given function,
        // here the title.
        HashMap<String, ArrayList<CenTPXConfiguration>> byTitle = CenConfigModel.LoadTPXConfigurationsFromPath(context, "tpxconfigs",
                value -> value.getConfigTitle());

        CenTPXConfiguration browser = byTitle.get("Browser").get(0);
        assertEquals(CenTPXConfiguration.ConfigType.CONFIGURE_IB, browser.getConfigType());
        // The browser configuration never set these, so after a reload they show the defaults:
        // CommType 1, telnet port "23" and SSH port "22".
        assertEquals(1, browser.getCommType());
        assertEquals("23", browser.getTelnetPort());
        assertEquals("22", browser.getSSHPort());
        CenTPXConfiguration mainframe = byTitle.get("Mainframe").get(0);
        assertTrue(mainframe.isIBM3270Configuration());
        assertFalse(mainframe.isUnixConfiguration());
    }

    @Test
    public void newConfigurationsAreNumberedAfterTheExistingNewOnes() throws Exception {
        // Only the existing "New Connection 1" counts toward numbering, so the new one is numbered
        // 2; "Warehouse" is ignored.
        writeConfiguration("a.tpx", "ConfigTitle=New Connection 1");
        writeConfiguration("b.tpx", "ConfigTitle=Warehouse");
        CenConfigModel.LoadTPXConfigurations(context);
        CenConfigModel.setContext(context);

        // Creating also adds the configuration to the list and makes it active, which brings the
        // count from 2 to 3.
        CenTPXConfiguration created = CenConfigModel.CreateNewTPXConfiguration();

        assertEquals("New Connection 2", created.getConfigTitle());
        assertTrue(created.getFilename().endsWith(".tpx"));
        assertNotEquals("a.tpx", created.getFilename());
        assertEquals(created, CenConfigModel.GetActiveTPXConfiguration());
        assertEquals(3, CenConfigModel.GetTPXConfigurations().size());
    }

    @Test
    public void deletingKeepsAnEntryWhoseFileIsGoneAndClearsTheActiveOne() throws Exception {
        File file = writeConfiguration("a.tpx", "ConfigTitle=A");
        CenConfigModel.LoadTPXConfigurations(context);
        CenConfigModel.setContext(context);
        CenConfigModel.SetActiveTPXConfiguration(0);

        // With its file already gone the delete returns false and the entry stays; after the file
        // is rewritten the delete succeeds and clears the active entry, which was index 0.
        file.delete();
        assertFalse(CenConfigModel.DeleteTPXConfiguration(0));
        assertEquals(1, CenConfigModel.GetTPXConfigurations().size());

        writeConfiguration("a.tpx", "ConfigTitle=A");
        assertTrue(CenConfigModel.DeleteTPXConfiguration(0));
        assertEquals(0, CenConfigModel.GetTPXConfigurations().size());
        assertEquals(null, CenConfigModel.GetActiveTPXConfiguration());
    }

    @Test
    public void keyStoreChangesOnlyInsideOneTransaction() throws Exception {
        CenKeyStore store = new CenKeyStore(context);
        // Each change or commit outside begin throws CenNotInTransaction, and a second begin
        // throws CenIllegalOperationInTransaction.
        try {
            store.setValue("x");
            fail("setValue outside a transaction");
        } catch (CenKeyStore.CenNotInTransaction expected) {
        }
        try {
            store.delValue("x");
            fail("delValue outside a transaction");
        } catch (CenKeyStore.CenNotInTransaction expected) {
        }
        try {
            store.commit();
            fail("commit outside a transaction");
        } catch (CenKeyStore.CenNotInTransaction expected) {
        }

        store.begin();
        try {
            store.begin();
            fail("begin inside a transaction");
        } catch (CenKeyStore.CenIllegalOperationInTransaction expected) {
        }
        // setValue returns the hash the value is stored under; a new store on the same context
        // reads it back after commit.
        String hash = store.setValue("pw");
        store.commit();
        assertEquals("pw", new CenKeyStore(context).getValue(hash));

        try {
            // An empty hash throws CenCustomException rather than returning a value.
            store.getValue("");
            fail("an empty hash has no value");
        } catch (CenCustomException expected) {
        }
    }
}
