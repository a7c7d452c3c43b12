/*
 * Holds the loaded .tpx connection configurations and the active one in static fields shared by
 * the whole process, read from and deleted in a tpxconfigs folder under the files directory. Each
 * Context overload sets the static context, runs the matching context-free method and then clears
 * it, so the context-free methods work only inside such a call or after setContext.
 * CreateNewTPXConfiguration and DeleteTPXConfiguration throw IllegalStateException when the
 * context is null. Loading parses each .tpx file into key/value pairs, and the results can be
 * grouped by a caller-supplied key function.
 */
package com.dalnemex.tinyterm;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class CenConfigModel {

	/**
	 * This is null until LoadTPXConfigurations runs, and the getters and index methods assume it
	 * has been loaded.
	 */
	private static ArrayList<CenTPXConfiguration> tpxConfigs = null;
	private static CenTPXConfiguration activeTpxConfig = null;
	private static Context mContext = null;
	
	public static void setContext(Context context) {
		mContext = context;
	}
	
	public static ArrayList<CenTPXConfiguration> GetTPXConfigurations() {
		return tpxConfigs;
	}
	
	public static CenTPXConfiguration GetActiveTPXConfiguration() {
		return activeTpxConfig;
	}
	
	public static CenTPXConfiguration GetConfiguration(int index) {
		return tpxConfigs.get(index);
	}
	
	public static void SetActiveTPXConfiguration(CenTPXConfiguration tpxConfig) {
		activeTpxConfig = tpxConfig;
	}

	/**
	 * The list must already be loaded. The new configuration becomes active and is appended to the
	 * list, but this method writes nothing to disk.
	 */
	public static CenTPXConfiguration CreateNewTPXConfiguration() {
		if (mContext == null)
			throw new IllegalStateException();
		
		String fileName = GenerateFilename();
		String title = GenerateConfigTitle();
		activeTpxConfig = new CenTPXConfiguration(fileName, title);
		tpxConfigs.add(activeTpxConfig);
		return activeTpxConfig;
	}

	/**
	 * Matches on file name only and returns the first matching index, or -1 when none matches.
	 */
	public static int GetTPXConfigurationPosition(String fileName) {
		for (int i = 0; i < tpxConfigs.size(); i++) {
			if (tpxConfigs.get(i).getFilename().equals(fileName))
				return i;
		}
		return -1;
	}
	
	public static CenTPXConfiguration SetActiveTPXConfiguration(int index) {
		activeTpxConfig = tpxConfigs.get(index);
		return activeTpxConfig;
	}
	
	/**
	 * The entry is removed only if its file exists; if the file is already gone, the list is left
	 * unchanged and false is returned. Deleting the active configuration clears the active one to
	 * null.
	 */
	public static boolean DeleteTPXConfiguration(int position) {
		if (mContext == null || tpxConfigs == null)
			throw new IllegalStateException();
		
		CenTPXConfiguration conf = tpxConfigs.get(position);
		File dir = new File(mContext.getFilesDir(), "tpxconfigs");
		File fd = new File(dir, conf.getFilename());
		boolean deleted = false;
		
		if (fd.exists()) {
			if (activeTpxConfig == conf)
				activeTpxConfig = null;
			
			tpxConfigs.remove(position);
			fd.delete();
			deleted = true;
		}
		
		return deleted;
	}
	
	private static String GenerateConfigTitle() {
		if (mContext == null || tpxConfigs == null)
			throw new IllegalStateException();
		
		// Counts every title that contains "New Connection" and adds one, so with two such titles
		// present the result is "New Connection 3".
		int count = 1;
		for (CenTPXConfiguration tpx : tpxConfigs) {
			if (tpx.getConfigTitle().contains("New Connection"))
				count++;
		}
		
		return String.format(Locale.US, "New Connection %d", count);
	}

	/**
	 * The static context is reset to null afterwards, not restored, so a context set earlier
	 * through setContext is lost; every Context overload below does the same.
	 */
	public static String GenerateFilename(Context context) {
		setContext(context);
		String fileName = GenerateFilename();
		setContext(null);
		return fileName;
	}
	
	public static String GenerateFilename() {
		String fileName;
		while (true) {
			boolean fileNameExists = false;
			// Each attempt builds a name from a random UUID plus ".tpx" and lists the tpxconfigs
			// folder again.
			fileName = String.format("%s.tpx", UUID.randomUUID());
			String[] fileNames = new File(mContext.getFilesDir(), "tpxconfigs").list();

			for (String name : fileNames) {
				if (name == fileName) {
					fileNameExists = true;
				}
			}
			
			if (!fileNameExists)
				break;
		}
		return fileName;
	}

	public static void LoadTPXConfigurations(Context context) {
		setContext(context);
		LoadTPXConfigurations();
		setContext(null);
	}
	
	/**
	 * Replaces the shared list wholesale; the active configuration keeps pointing at whatever
	 * object it held before.
	 */
	public static void LoadTPXConfigurations() {
		ArrayList<CenTPXConfiguration> configs = LoadTPXConfigurationsFromPath("tpxconfigs");
		tpxConfigs = configs;
	}
	
	public static ArrayList<CenTPXConfiguration> LoadTPXConfigurationsFromPath(Context context, String path) {
		setContext(context);
		ArrayList<CenTPXConfiguration> configs = LoadTPXConfigurationsFromPath(path);
		setContext(null);
		return configs;
	}
	
	public static ArrayList<CenTPXConfiguration> LoadTPXConfigurationsFromPath(String path) {
		ArrayList<CenTPXConfiguration> configs = new ArrayList<CenTPXConfiguration>();
		File dir = new File(mContext.getFilesDir(), path);
		
		// Only names ending in .tpx are read. A file that fails to read is logged and left out,
		// and the rest still load.
		for (String file : dir.list()) {
			if (file.matches(".*\\.tpx$")) {
				File fd = new File(dir, file);
				BufferedReader reader = null;
				
				try {
					HashMap<String, String> values = new HashMap<String, String>();
					
					try {
						reader = new BufferedReader(new FileReader(fd));
						String line;
						while ((line = reader.readLine()) != null) {
							// The key ends at the first '='; the rest of the line, further '='
							// included, is the value. A line without '=' is stored with an empty value.
							String[] parts = line.split("=", 2);
							if (parts.length == 1)
								values.put(parts[0], "");
							else if (parts.length == 2)
								values.put(parts[0], parts[1]);
						}
					}
					finally {
						if (reader != null)
							reader.close();
					}

					CenTPXConfiguration config = new CenTPXConfiguration(values);
					// The path stored on each configuration is the relative folder name passed in,
					// not an absolute path.
					config.setPath(path);
					configs.add(config);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return configs;
	}

	public static HashMap<String, ArrayList<CenTPXConfiguration>> LoadTPXConfigurationsFromPath(Context context, String path, GroupFunc<String, CenTPXConfiguration> g) {
		setContext(context);
		HashMap<String, ArrayList<CenTPXConfiguration>> map = LoadTPXConfigurationsFromPath(path, g);
		setContext(null);
		return map;
	}

	/**
	 * Returns null when the path or the key function is null. Configurations for which g returns
	 * the same string share one list, kept in load order.
	 */
	public static HashMap<String, ArrayList<CenTPXConfiguration>> LoadTPXConfigurationsFromPath(String path, GroupFunc<String, CenTPXConfiguration> g) {
		if (path == null || g == null) {
			return null;
		}
		
		ArrayList<CenTPXConfiguration> configs = LoadTPXConfigurationsFromPath(path);
		HashMap<String, ArrayList<CenTPXConfiguration>> map = new HashMap<String, ArrayList<CenTPXConfiguration>>();
		
		for (CenTPXConfiguration config : configs) {
			String key = g.func(config);
			
			if (map.get(key) == null) {
				map.put(key, new ArrayList<CenTPXConfiguration>());
			}
			
			map.get(key).add(config);
		}
		
		return map;
	}
	
	public static void DeleteTPXConfigurations(Context context) {
		setContext(context);
		DeleteTPXConfigurations();
		setContext(null);
	}
	
	/**
	 * Deletes every entry in the folder, not only .tpx files, and leaves the in-memory list and
	 * the active configuration as they were.
	 */
	public static void DeleteTPXConfigurations() {
		File dir = new File(mContext.getFilesDir(), "tpxconfigs");
		for (String fileName : dir.list()) {
			File file = new File(dir, fileName);
			file.delete();
		}
	}
}
