/*
 * Holds a map of connection settings as strings for the native connection code. connect and
 * disconnect do not call the native methods directly; they post Connect or Disconnect onto the
 * engine thread through TEApplication.post, so these run after any events already queued. getKeys
 * and getMap expose the map.
 */
package com.dalnemex.tinyterm.te;

import java.util.Map;

public class TEConnection {
    private Map<String, String> map;

    public TEConnection(Map<String, String> map) {
        this.map = map;
    }

    public void connect() {
        final TEConnection connection = this;
        TEApplication.post(new Runnable() {
            @Override
            public void run() {
                connection.Connect();
            }
        });
    }

    public void disconnect(final int errorCode) {
        final TEConnection connection = this;
        TEApplication.post(new Runnable() {
            @Override
            public void run() {
                connection.Disconnect(errorCode);
            }
        });
    }

    /**
     * Returns the key set as an Object array. When the map is null it logs a print-category trace
     * and returns null.
     */
    protected Object[] getKeys() {
        if (map != null) {
            return map.keySet().toArray();
        } else {
            TEDebug.trace(TEDebug.Masks.kTracePrint, "Cannot get keys form unset map.");
            return null;
        }
    }

    protected Map<String,String> getMap() {
        return map;
    }

    private native void Connect();
    private native void Disconnect(int errorCode);
    private native void UpdateSettings();

}
