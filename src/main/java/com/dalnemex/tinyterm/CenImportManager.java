/*
 * Imports a configuration archive. An intent's URI is first turned into a local file. The archive
 * is then unpacked flat into a scratch import folder under the app's files directory, and its
 * import.settings decides what happens to existing configurations and to global settings. Each
 * configuration read from that folder is saved under tpxconfigs with a new file name from
 * CenConfigModel. The scratch folder is cleared before unpacking and again in a finally block, and
 * every read or write failure reaches the caller as a CenCustomException with a readable message.
 */
package com.dalnemex.tinyterm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dalnemex.tinyterm.CenImportSettings.Property;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Imports a .ttconfig archive written by the export: its configurations, and what its
 * import.settings asks for.
 */
public class CenImportManager {

	/**
	 * Folder name under getFilesDir() that holds the unpacked archive; it is also passed as a
	 * relative path when asking CenConfigModel for the imported configurations.
	 */
	private static final String kImportFolder = "import";

	public static boolean shouldTTConfigImport(Intent intent) {
		Uri data = intent != null ? intent.getData() : null;
		// endsWith is case-sensitive: a path ending in "a.ttconfig" matches, one ending in
		// "a.TTCONFIG" does not; a null intent, URI or path gives false.
		return data != null && data.getPath() != null && data.getPath().endsWith(".ttconfig");
	}

	public static boolean handleTTConfigImport(Context context, Intent intent) throws CenCustomException {
		Uri data = intent.getData();

		// A file URI is read in place, so no copy is made and nothing is deleted afterwards.
		if ("file".equals(data.getScheme()))
			return handleTTConfigImport(context, new File(data.getPath()));

		// Other schemes are read through the content resolver into a local copy first.
		File copy = new File(context.getCacheDir(), "import.ttconfig");
		// The copy always has the same name in the cache directory, so each import overwrites the
		// previous copy; the finally block deletes it whether the import succeeds or throws.
		try (InputStream is = context.getContentResolver().openInputStream(data)) {
			// openInputStream can return null; that case becomes the same IOException as a read
			// failure, so it gets the same message.
			if (is == null)
				throw new IOException();
			// copy closes the FileOutputStream; the input stream is closed by the
			// try-with-resources.
			copy(is, new FileOutputStream(copy));
			return handleTTConfigImport(context, copy);
		} catch (IOException e) {
			throw new CenCustomException("Could not read the configuration archive.");
		}
		finally {
			copy.delete();
		}
	}

	/**
	 * Returns true whenever it returns at all; every failure is thrown instead.
	 */
	public static boolean handleTTConfigImport(Context context, File archive) throws CenCustomException {
		File importDir = new File(context.getFilesDir(), kImportFolder);
		// Clears leftovers of an earlier import, so only this archive's files are read below.
		deleteFolder(importDir);

		try {
			unpack(archive, importDir);

			File settingsFile = new File(importDir, "import.settings");
			// A missing import.settings marks the archive as not a configuration archive, and
			// nothing is saved or deleted.
			if (!settingsFile.exists())
				throw new CenCustomException("(" + archive.getName() + ") is not a configuration archive.");

			CenImportSettings settings = new CenImportSettings();
			settings.load(settingsFile);
			// Imported configurations are read before any existing ones are deleted or replaced;
			// they come from the import folder, so those deletions do not touch them.
			ArrayList<CenTPXConfiguration> imported = CenConfigModel.LoadTPXConfigurationsFromPath(context, kImportFolder);
			// Makes sure the target folder exists before the steps below delete from it and save
			// into it.
			new File(context.getFilesDir(), "tpxconfigs").mkdirs();

			// When both removal settings are on, removing everything first leaves no same-title
			// matches for the next step.
			if (settings.getPropertyValue(Property.REMOVE_EXISTING_CONFIGURATIONS))
				CenConfigModel.DeleteTPXConfigurations(context);

			if (settings.getPropertyValue(Property.REPLACE_CONFIGURATIONS_WITH_SAME_TITLE))
				removeConfigurationsWithSameTitle(context, imported);

			for (CenTPXConfiguration config : imported) {
				// Each import gets a file name from CenConfigModel.GenerateFilename instead of its
				// archive name, and its path is switched to tpxconfigs so Save writes there and
				// not into the import folder.
				config.setFilename(CenConfigModel.GenerateFilename(context));
				config.setPath("tpxconfigs");
				config.Save(context);
			}

			File preferences = new File(importDir, "Preferences.ttsettings");
			// Global settings are applied only when asked for and when the archive carries
			// Preferences.ttsettings; a missing file is skipped without error.
			if (settings.getPropertyValue(Property.APPLY_GLOBAL_SETTINGS) && preferences.exists())
				applyGlobalSettings(context, preferences);
		} catch (IOException e) {
			throw new CenCustomException("(" + archive.getName() + ") could not be read as a configuration archive.");
		}
		finally {
			// Runs on success and on every exception, so the unpacked files do not stay in the
			// files directory.
			deleteFolder(importDir);
		}

		return true;
	}

	/**
	 * Deletes from tpxconfigs each existing file whose configuration title equals some imported
	 * title. Existing configurations are grouped by title once, before any import is saved, so
	 * imports that share a title with each other are all kept: two imports titled "Dock" and one
	 * existing "Dock" leave two "Dock" files.
	 */
	private static void removeConfigurationsWithSameTitle(Context context, ArrayList<CenTPXConfiguration> imported) {
		HashMap<String, ArrayList<CenTPXConfiguration>> existing = CenConfigModel.LoadTPXConfigurationsFromPath(context, "tpxconfigs",
				new GroupFunc<String, CenTPXConfiguration>() {
					@Override
					public String func(CenTPXConfiguration value) {
						return value.getConfigTitle();
					}
				});
		File dir = new File(context.getFilesDir(), "tpxconfigs");

		for (CenTPXConfiguration config : imported) {
			ArrayList<CenTPXConfiguration> sameTitle = existing.get(config.getConfigTitle());
			if (sameTitle != null) {
				for (CenTPXConfiguration old : sameTitle) {
					// Only the file is deleted, found by the file name the old configuration
					// carries.
					new File(dir, old.getFilename()).delete();
				}
			}
		}
	}

	/**
	 * Only the rotation lock is taken from the preferences file; other keys in it are ignored.
	 */
	private static void applyGlobalSettings(Context context, File preferences) throws CenCustomException, IOException {
		CenPlistXml plist = new CenPlistXml();
		plist.load(preferences);
		Integer rotationLock = plist.getDictionary().getInteger("com.dalnemex.rotationLock");

		// The value must be a CenOrientationType ordinal. With five constants, 0 to 4 are stored,
		// while 5 or -1 are dropped.
		if (rotationLock != null && rotationLock >= 0 && rotationLock < CenOrientationType.values().length) {
			// Stored as text, so 2 becomes "2"; commit writes it synchronously.
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putString("com.dalnemex.rotationLock", rotationLock.toString()).commit();
		}
	}

	/**
	 * The export writes entry names such as "a.tpx" (older archives "/a.tpx"); only the file name
	 * is kept.
	 */
	private static void unpack(File archive, File dir) throws IOException {
		// The import folder does not exist yet, because deleteFolder has just removed it.
		dir.mkdirs();
		ZipInputStream zis = new ZipInputStream(new FileInputStream(archive));
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				// Only the last path segment is kept, so every file lands directly in dir:
				// "x/b.tpx" becomes "b.tpx", and a later entry with the same name overwrites an
				// earlier one.
				String name = new File(entry.getName()).getName();
				// Directory entries are skipped, as are names with no file part, such as "/".
				if (!entry.isDirectory() && !name.isEmpty())
					copy(zis, new FileOutputStream(new File(dir, name)));
			}
		}
		finally {
			zis.close();
		}
	}

	/** Closes the output only: the input may hold further entries. */
	private static void copy(InputStream is, OutputStream os) throws IOException {
		try {
			// Copies in 4096-byte chunks; read returns -1 at the end of the stream, which for a
			// ZipInputStream means the end of the current entry.
			byte[] buffer = new byte[4096];
			int length;
			while ((length = is.read(buffer)) != -1) {
				os.write(buffer, 0, length);
			}
		}
		finally {
			os.close();
		}
	}

	/**
	 * Deletes the files directly inside dir and then dir itself; nested folders are not walked,
	 * which matches unpack's flat layout. A missing dir gives a null listing, so nothing is
	 * deleted.
	 */
	private static void deleteFolder(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		dir.delete();
	}
}
