/*
 * Holds one boolean per Property and moves them to and from an INI file with a single
 * [ImportSettings] section, one Identifier=true/false line per property. Identifiers are the keys
 * in the file; labels are text for display. An unset property reads as false, so a fresh instance
 * saves every property as false.
 */
package com.dalnemex.tinyterm;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.EnumMap;
import java.util.HashMap;

/**
 * The instructions an export gives the importing device, saved as import.settings in the INI form
 * that CenINI reads.
 */
public class CenImportSettings {

	/**
	 * Each constant carries the key written to the file and the label shown for it; renaming an
	 * identifier stops files written earlier from setting that property.
	 */
	public static enum Property {
		SILIENT ("Silent", "Import silently"),
		REMOVE_EXISTING_CONFIGURATIONS ("RemoveExistingConfigurations", "Remove existing configurations"),
		REPLACE_CONFIGURATIONS_WITH_SAME_TITLE ("ReplaceConfigurationsWithSameTitle", "Replace configurations with the same name"),
		APPLY_GLOBAL_SETTINGS ("ApplyGlobalSettings", "Apply global settings");

		private final String identifier;
		private final String label;

		Property(String identifier, String label) {
			this.identifier = identifier;
			this.label = label;
		}
	}

	private static final String kSection = "ImportSettings";

	/**
	 * Unset entries are absent rather than false; getPropertyValue hides the difference.
	 */
	private EnumMap<Property, Boolean> values = new EnumMap<Property, Boolean>(Property.class);

	public static String getPropertyIdentifier(Property p) {
		return p.identifier;
	}

	public static String getPropertyLabel(Property p) {
		return p.label;
	}

	public void setPropertyValue(Property p, boolean value) {
		values.put(p, value);
	}

	/**
	 * A property that was never set reads as false.
	 */
	public boolean getPropertyValue(Property p) {
		Boolean value = values.get(p);
		return value != null && value;
	}

	public void save(File path) throws IOException {
		FileWriter writer = new FileWriter(path);
		try {
			// Every property is written in declaration order, set or not, for example
			// "Silent=false".
			writer.write("[" + kSection + "]\n");
			for (Property p : Property.values()) {
				writer.write(getPropertyIdentifier(p) + "=" + getPropertyValue(p) + "\n");
			}
		}
		finally {
			writer.close();
		}
	}

	public void load(File path) throws CenCustomException, IOException {
		CenINI ini = new CenINI();
		ini.load(path);
		HashMap<String, String> section = ini.getDictionary().get(kSection);
		// Cleared before the section check, so a failed load leaves every property reading false.
		values.clear();

		if (section == null)
			throw new CenCustomException("The import settings have no [" + kSection + "] section.");

		for (Property p : Property.values()) {
			// parseBoolean is true only for "true" in any case: "TRUE" reads true, while "yes",
			// "1" or a missing key read false.
			values.put(p, Boolean.parseBoolean(section.get(getPropertyIdentifier(p))));
		}
	}
}
