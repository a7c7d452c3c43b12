/*
 * Stand-in for the Honeywell DecodeManager SDK (device code): the symbology settings sent to the
 * decoder.
 */
package com.honeywell.decodemanager;

import java.util.ArrayList;

public class SymbologyConfigs {
    private final ArrayList<SymbologyConfigBase> configs = new ArrayList<SymbologyConfigBase>();

    public void addSymbologyConfig(SymbologyConfigBase config) {
        configs.add(config);
    }
}
