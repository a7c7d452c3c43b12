/*
 * Represents one connection configuration as typed getters and setters over TEConnection's string
 * map, so every value, numbers and flags included, is kept as text under a fixed key. Readers
 * never fail on a missing or bad value: text reads as empty, booleans as false and numbers as 0.
 * Save writes the whole map as key=value lines to a file named by the FileName entry, in the
 * folder named by path. The kind of configuration comes from ConfigType and EmulationType
 * together: an emulation configuration with type 25 counts as IBM 3270, and any other emulation
 * type counts as Unix.
 */
package com.dalnemex.tinyterm;

import android.content.Context;

import com.dalnemex.tinyterm.te.TEConnection;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * One saved connection. Every setting, the file name included, lives in the key/value map that
 * TEConnection hands to the engine, and Save writes that map as key=value lines.
 */
public class CenTPXConfiguration extends TEConnection {

	public static enum ConfigType {
		CONFIGURE_TE,
		CONFIGURE_IB
	}

	/**
	 * Emulation type compared by isIBM3270Configuration and isUnixConfiguration.
	 */
	public static final int kIBM3270EmulationType = 25;
	/**
	 * Folder under the app's files directory that Save writes into; it is not in the map, so it is
	 * not written to the file.
	 */
	private String path = "tpxconfigs";

	/**
	 * Wraps a map of already loaded values as it is; no defaults are filled in.
	 */
	public CenTPXConfiguration(HashMap<String, String> values) {
		super(values);
	}

	public CenTPXConfiguration(String fileName, String title) {
		// A new configuration is an emulation configuration using comm type 1, with ports 23 and
		// 22, emulation type 0, and empty host, user name and password hash. Flags such as
		// AutoConnect are left unset and read false.
		super(new HashMap<String, String>());
		put("FileName", fileName);
		setConfigTitle(title);
		setConfigType(ConfigType.CONFIGURE_TE);
		setHost("");
		setCommType(1);
		setTelnetPort("23");
		setSSHPort("22");
		setUsername("");
		setPasswordHash("");
		setEmulationType(0);
	}

	public void Connect() {
		connect();
	}

	public void Disconnect(int errorCode) {
		disconnect(errorCode);
	}

	public void Save(Context context) {
		File dir = new File(context.getFilesDir(), path);
		// mkdirs lets Save work even before the folder exists.
		dir.mkdirs();
		try {
			FileWriter writer = new FileWriter(new File(dir, getFilename()));
			try {
				for (Map.Entry<String, String> entry : getMap().entrySet()) {
					// Entries are written in the map's iteration order, one key=value line each.
					writer.write(entry.getKey() + "=" + entry.getValue() + "\n");
				}
			}
			finally {
				writer.close();
			}
		} catch (IOException e) {
			// On an IOException the stack trace is printed and Save returns normally.
			e.printStackTrace();
		}
	}

	public void setPath(String path) { this.path = path; }

	/**
	 * Switches to emulation mode with the given type; passing 25 makes isIBM3270Configuration
	 * true.
	 */
	public void configureAsEmulator(int emulationType) {
		setConfigType(ConfigType.CONFIGURE_TE);
		setEmulationType(emulationType);
	}

	/**
	 * A CONFIGURE_IB configuration is neither IBM 3270 nor Unix, whatever its emulation type.
	 */
	public boolean isIBM3270Configuration() {
		return getConfigType() == ConfigType.CONFIGURE_TE && getEmulationType() == kIBM3270EmulationType;
	}

	public boolean isUnixConfiguration() {
		return getConfigType() == ConfigType.CONFIGURE_TE && getEmulationType() != kIBM3270EmulationType;
	}

	public String getFilename() { return get("FileName"); }
	public void setFilename(String fileName) { put("FileName", fileName); }

	public String getConfigTitle() { return get("ConfigTitle"); }
	public void setConfigTitle(String title) { put("ConfigTitle", title); }

	/**
	 * Anything but a stored CONFIGURE_IB is an emulation configuration.
	 */
	public ConfigType getConfigType() {
		// Matching is case-sensitive, so a stored "configure_ib" reads as CONFIGURE_TE.
		return ConfigType.CONFIGURE_IB.name().equals(get("ConfigType")) ? ConfigType.CONFIGURE_IB : ConfigType.CONFIGURE_TE;
	}
	public void setConfigType(ConfigType type) { put("ConfigType", type.name()); }

	public String getHost() { return get("Host"); }
	public void setHost(String host) { put("Host", host); }

	/** 1 = Telnet, 5 = SSH, 4 = Telnet STARTTLS, 8 = Telnet SSL/TLS */
	public int getCommType() { return getInt("CommType"); }
	public void setCommType(int commType) { put("CommType", Integer.toString(commType)); }

	/**
	 * Ports stay as the text given; nothing here checks that they are numbers.
	 */
	public String getTelnetPort() { return get("TelnetPort"); }
	public void setTelnetPort(String port) { put("TelnetPort", port); }

	public String getSSHPort() { return get("SSHPort"); }
	public void setSSHPort(String port) { put("SSHPort", port); }

	public String getUsername() { return get("Username"); }
	public void setUsername(String username) { put("Username", username); }

	public String getPasswordHash() { return get("PasswordHash"); }
	public void setPasswordHash(String hash) { put("PasswordHash", hash); }

	public boolean getAutoConnect() { return getBoolean("AutoConnect"); }
	public void setAutoConnect(boolean value) { put("AutoConnect", Boolean.toString(value)); }

	public boolean getAutoReconnect() { return getBoolean("AutoReconnect"); }
	public void setAutoReconnect(boolean value) { put("AutoReconnect", Boolean.toString(value)); }

	public boolean getPreventDisconnect() { return getBoolean("PreventDisconnect"); }
	public void setPreventDisconnect(boolean value) { put("PreventDisconnect", Boolean.toString(value)); }

	public int getEmulationType() { return getInt("EmulationType"); }
	public void setEmulationType(int type) { put("EmulationType", Integer.toString(type)); }

	public int getIBM3270Idx() { return getInt("IBM3270Idx"); }
	public void setIBM3270Idx(int index) { put("IBM3270Idx", Integer.toString(index)); }

	public String getEmulationString() { return get("EmulationString"); }
	public void setEmulationString(String value) { put("EmulationString", value); }

	public boolean getHideAddressBar() { return getBoolean("HideAddressBar"); }
	public void setHideAddressBar(boolean value) { put("HideAddressBar", Boolean.toString(value)); }

	public boolean getHideTitleBar() { return getBoolean("HideTitleBar"); }
	public void setHideTitleBar(boolean value) { put("HideTitleBar", Boolean.toString(value)); }

	public boolean getScanSendsCr() { return getBoolean("ScanSendsCr"); }
	public void setScanSendsCr(boolean value) { put("ScanSendsCr", Boolean.toString(value)); }

	public boolean getBSSendsDel() { return getBoolean("BSSendsDel"); }
	public void setBSSendsDel(boolean value) { put("BSSendsDel", Boolean.toString(value)); }

	public boolean getUTF8Host() { return getBoolean("UTF8Host"); }
	public void setUTF8Host(boolean value) { put("UTF8Host", Boolean.toString(value)); }

	/** Font sizes the engine draws the session with; empty means its default. */
	public String getPortraitFontSize() { return get("PortraitFontSize"); }
	/**
	 * Any text is accepted here; the layout settings dialog only ever stores whole numbers.
	 */
	public void setPortraitFontSize(String size) { put("PortraitFontSize", size); }

	public String getLandscapeFontSize() { return get("LandscapeFontSize"); }
	public void setLandscapeFontSize(String size) { put("LandscapeFontSize", size); }

	/**
	 * A missing key reads as empty text, so loaded files without it still fill the forms.
	 */
	private String get(String key) {
		String value = getMap().get(key);
		return value != null ? value : "";
	}

	private void put(String key, String value) {
		// Changes go into the map itself and reach the file only through Save.
		getMap().put(key, value);
	}

	private boolean getBoolean(String key) {
		// Only "true", in any case, reads true; a missing key reads false.
		return Boolean.parseBoolean(get(key));
	}

	private int getInt(String key) {
		try {
			// A missing key reads as "" and fails to parse, so it gives 0, as does text such as
			// "abc" or "2147483648".
			return Integer.parseInt(get(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
