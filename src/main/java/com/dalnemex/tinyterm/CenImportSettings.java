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

	public static enum Property {
		SILIENT,
		REMOVE_EXISTING_CONFIGURATIONS,
		REPLACE_CONFIGURATIONS_WITH_SAME_TITLE,
		APPLY_GLOBAL_SETTINGS
	}

	private static final String kSection = "ImportSettings";

	private EnumMap<Property, Boolean> values = new EnumMap<Property, Boolean>(Property.class);

	public static String getPropertyIdentifier(Property p) {
		switch (p) {
		case SILIENT:
			return "Silent";
		case REMOVE_EXISTING_CONFIGURATIONS:
			return "RemoveExistingConfigurations";
		case REPLACE_CONFIGURATIONS_WITH_SAME_TITLE:
			return "ReplaceConfigurationsWithSameTitle";
		default:
			return "ApplyGlobalSettings";
		}
	}

	public static String getPropertyLabel(Property p) {
		switch (p) {
		case SILIENT:
			return "Import silently";
		case REMOVE_EXISTING_CONFIGURATIONS:
			return "Remove existing configurations";
		case REPLACE_CONFIGURATIONS_WITH_SAME_TITLE:
			return "Replace configurations with the same name";
		default:
			return "Apply global settings";
		}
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
		values.clear();

		if (section == null)
			throw new CenCustomException("The import settings have no [" + kSection + "] section.");

		for (Property p : Property.values()) {
			values.put(p, Boolean.parseBoolean(section.get(getPropertyIdentifier(p))));
		}
	}
}
